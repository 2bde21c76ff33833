/*
 * A rectangular button drawn on a canvas: setup fixes its bounds, label, text paint and fill
 * color; contains tests a touch against the bounds; and draw paints a filled rectangle, the
 * centered label and a white outline. Both the touch test and drawing depend on enabled, which
 * starts false, so a new button neither draws nor answers touches until enabled is set.
 */
package app.cards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

/**
 * Simple clickable rectangular menu button to be drawn on the game field.
 */
public final class MenuButton {

    /**
     * Takes a ready title, while the other constructor reads it from a string resource; both leave
     * all work to setup.
     */
    public MenuButton(BaseGameActivity activity, int buttonX, int buttonY, int buttonWidth, int buttonHeight, String title) { setup(activity, buttonX, buttonY, buttonWidth, buttonHeight, title); }

    public MenuButton(Context context, int buttonX, int buttonY, int buttonWidth, int buttonHeight, int titleId) { setup(context, buttonX, buttonY, buttonWidth, buttonHeight, context.getString(titleId)); }

    public final void setup(Context context, int buttonX, int buttonY, int buttonWidth, int buttonHeight, String title) {
        // Text is a third of the button height with integer division, so a 60-pixel-high button
        // gets 20-pixel text.
        int textSize = buttonHeight / 3;
        x = buttonX;
        y = buttonY;
        width = buttonWidth;
        this.height = buttonHeight;
        label = title;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        labelDrawer = new CenteredTextPainter();
        color = context.getResources().getColor(R.color.main_green);
    }

    /**
     * Checks if the button can be touched at given coordinates.
     *
     * @param touchX X-coordinate.
     * @param touchY Y-coordinate.
     */
    public final boolean contains(int touchX, int touchY) { return enabled && touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height; }

    public final void draw(Canvas canvas) {
        if (!enabled)
            return;
        // One paint serves the whole button: fill style and the button color for the body, then
        // white for the label and outline. draw leaves the style as STROKE, and the next draw sets
        // FILL again before painting.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setColor(Color.WHITE);
        labelDrawer.drawCentered(label, canvas, paint, x + width / 2, y + height / 2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Top-left corner and size in canvas pixels; contains counts both edges as inside, so a button
     * at x 10 with width 50 accepts x from 10 through 60.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    public Paint paint;
    public int color;
    public String label;
    public boolean enabled;
    public CenteredTextPainter labelDrawer;
}
