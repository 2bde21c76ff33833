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

    public final int index;

    public final int left;

    public final int top;
    public final int size;
    public final String label;

    public final Bitmap bitmap;

    public int gap;
    public boolean highlighted;
    public int frame;

    public final Paint textPaint;
    public final CenteredTextPainter tween;

    /**
     * index and team are separate arguments; team only picks the background colour.
     */
    public TeamScoreShower(Context context, int i, int j, int k, int l, int team,
            int playerIndex)
    {
        index = i;
        left = j;
        top = k;
        size = l;
        Resources resources = context.getResources();
        int i1 = R.drawable.spades_scoreshower_green;
        // Team 0 gets the green background; every other value gets blue.
        if (team != 0)
        {
            i1 = R.drawable.spades_scoreshower_blue;
        }
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, i1), k, l, false);
        // playerIndex picks the name from nameIds and must be 0 to 3.
        label = context.getString(nameIds[playerIndex]);
        textPaint = new Paint(1);
        // Text size is a third of l, e.g. 90 gives 30.
        textPaint.setTextSize(l / 3);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        textPaint.setColor(-1);
        tween = new CenteredTextPainter();
    }
}
