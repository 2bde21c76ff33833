/*
 * Holds the layout and drawing resources for a panel that shows two team scores: a fixed
 * rectangle, a background bitmap stretched to it, and a white anti-aliased paint with a centring
 * text helper. Nothing is drawn here; other code reads and updates the public fields.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class AllScoreShower
{
    public final int x;

    public final int y;

    public final int width;

    public final int height;

    /**
     * visible, team0Score and team1Score start as false and 0.
     */
    public boolean visible;
    public int team0Score;
    public int team1Score;
    public final Bitmap bitmap;
    public final Paint textPaint;
    public final CenteredTextPainter textPainter;

    public AllScoreShower(Context context, int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The background is decoded once and scaled to exactly width by height without filtering,
        // so it stretches if the drawable's aspect ratio differs.
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.spades_allscoreshower), width, height, false);
        textPaint = new Paint(1);
        // Text size is a third of the height with integer division, e.g. 100 gives 33.
        textPaint.setTextSize(height / 3);
        textPaint.setColor(-1);
        textPainter = new CenteredTextPainter();
    }
}
