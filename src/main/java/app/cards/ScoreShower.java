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

    public final int index;

    public final int left;

    public final int top;

    public final int width;

    public boolean highlighted;

    public int frame;

    public final String label;

    public final Bitmap bitmap;
    public final Paint textPaint;
    public final CenteredTextPainter tween;

    /**
     * playerIndex picks the name and must be 0 to 3; i is stored apart from it.
     */
    public ScoreShower(Context context, int i, int j, int k, int l, int playerIndex)
    {
        index = i;
        left = j;
        top = k;
        width = l;
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.scoreshower), k, l, false);
        label = context.getString(nameIds[playerIndex]);
        textPaint = new Paint(1);
        // Text size is l / 3, e.g. l 90 gives 30; the paint is anti-aliased, white and centred.
        textPaint.setTextSize(l / 3);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        textPaint.setColor(-1);
        tween = new CenteredTextPainter();
    }
}
