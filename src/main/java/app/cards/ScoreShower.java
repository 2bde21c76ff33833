package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class ScoreShower
{
    public static final int nameIds[] = {
            R.string.player_name, R.string.west_name, R.string.north_name, R.string.east_name
    };

    public final int x;

    public final int y;

    public final int width;

    public final int height;

    public boolean visible;

    public int score;

    public final String label;

    public final Bitmap bitmap;
    public final Paint textPaint;
    public final CenteredTextPainter textPainter;

    /**
     * playerIndex picks the name and must be 0 to 3; x is stored apart from it.
     */
    public ScoreShower(Context context, int x, int y, int width, int height, int playerIndex)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.scoreshower), width, height, false);
        label = context.getString(nameIds[playerIndex]);
        textPaint = new Paint(1);
        // Text size is height / 3, e.g. height 90 gives 30; the paint is anti-aliased, white and centred.
        textPaint.setTextSize(height / 3);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        textPaint.setColor(-1);
        textPainter = new CenteredTextPainter();
    }
}
