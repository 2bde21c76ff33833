package app.cards;

import android.graphics.Paint;

public final class TextBadge
{
    public final int left;

    public final int top;

    public boolean highlighted;
    public int count;
    public final Paint textPaint;
    public final CenteredTextPainter tween;

    public TextBadge(int left, int top, int right)
    {
        this.left = left;
        this.top = top;
        // Text size is a third of right, e.g. right 90 gives 30.
        int digit = right / 3;
        Paint paint = textPaint = new Paint(1);
        paint.setTextSize(digit);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // -1 is opaque white.
        paint.setColor(-1);
        tween = new CenteredTextPainter();
    }
}
