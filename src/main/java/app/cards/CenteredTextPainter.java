/*
 * Measures text into the reused bounds Rect, then draws it with the baseline half its height below
 * cy, centering it vertically.
 */
package app.cards;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public final class CenteredTextPainter {
    public final Rect bounds = new Rect();

    public final void drawCentered(String text, Canvas canvas, Paint paint, int cx, int cy) {
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, cx, cy + bounds.height() / 2, paint);
    }
}
