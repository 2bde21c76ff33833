/*
 * Holds a white, centred, anti-aliased text badge at a fixed point, with a count and a visible
 * flag starting at 0 and false; height only sets the text size.
 */
package app.cards;

import android.graphics.Paint;

public final class TextBadge
{
    public final int x;

    public final int y;

    public boolean visible;
    public int count;
    public final Paint textPaint;
    public final CenteredTextPainter textPainter;

    public TextBadge(int x, int y, int height)
    {
        this.x = x;
        this.y = y;
        // Text size is a third of height, e.g. height 90 gives 30.
        Paint paint = textPaint = new Paint(1);
        paint.setTextSize(height / 3);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setColor(-1);
        textPainter = new CenteredTextPainter();
    }
}
