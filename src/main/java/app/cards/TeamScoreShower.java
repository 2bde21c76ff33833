/*
 * Holds one player's score panel in a team game: a rectangle, a background chosen by team, the
 * player's localized name, bid and trick counts, and a white centred anti-aliased paint. Nothing
 * is drawn here; bid, tricks and visible start at 0 and false.
 */
package app.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class TeamScoreShower
{
    public static final int nameIds[] = {
            R.string.player_name, R.string.west_name, R.string.north_name, R.string.east_name
    };

    public final int x;

    public final int y;

    public final int width;
    public final int height;
    public final String label;

    public final Bitmap bitmap;

    public int bid;
    public boolean visible;
    public int tricks;

    public final Paint textPaint;
    public final CenteredTextPainter textPainter;

    /**
     * team only picks the background colour.
     */
    public TeamScoreShower(Context context, int x, int y, int width, int height, int team,
            int playerIndex)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        Resources resources = context.getResources();
        // Team 0 keeps the green background; any other value, including negatives, gets the blue
        // one.
        int backgroundId = R.drawable.spades_scoreshower_green;
        if (team != 0)
        {
            backgroundId = R.drawable.spades_scoreshower_blue;
        }
        // Scaled without filtering to exactly width by height.
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, backgroundId), width, height, false);
        // playerIndex must be 0 to 3 to index nameIds, or this throws
        // ArrayIndexOutOfBoundsException.
        label = context.getString(nameIds[playerIndex]);
        textPaint = new Paint(1);
        // Text size is a third of height, e.g. 90 gives 30.
        textPaint.setTextSize(height / 3);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        textPaint.setColor(-1);
        textPainter = new CenteredTextPainter();
    }
}
