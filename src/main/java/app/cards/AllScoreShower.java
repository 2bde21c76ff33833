package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class AllScoreShower
{
    public final int index;

    public final int x;

    public final int y;

    public final int height;

    /**
     * visible, target and progress start as false and 0.
     */
    public boolean visible;
    public int target;
    public int progress;
    public final Bitmap bitmap;
    public final Paint textPaint;
    public final CenteredTextPainter tween;

    /**
     * Text paint is anti-aliased white, its size a third of height, e.g. height 60 gives 20.
     */
    public AllScoreShower(Context context, int index, int x, int y, int height)
    {
        this.index = index;
        this.x = x;
        this.y = y;
        this.height = height;
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.spades_allscoreshower), y, height, false);
        textPaint = new Paint(1);
        textPaint.setTextSize(height / 3);
        textPaint.setColor(-1);
        tween = new CenteredTextPainter();
    }
}
