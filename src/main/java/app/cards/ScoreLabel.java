/*
 * Holds a score label's rectangle, a centred anti-aliased paint with no colour set, and three
 * resource colours for colorIndex to choose from; active, colorIndex and bid start at false and 0.
 */
package app.cards;

import android.content.Context;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class ScoreLabel
{
    public final int x;

    public final int y;

    public final int width;

    public final int height;

    public final int colors[];

    public boolean active;

    public int colorIndex;

    public int bid;

    public final Paint textPaint;
    public final CenteredTextPainter textPainter;

    public ScoreLabel(Context context, int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Text size is a third of height, e.g. 90 gives 30; no colour is set here.
        Paint paint = textPaint = new Paint(1);
        paint.setTextSize(height / 3);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // Filled in index order 0 to 2, so colorIndex values 0 to 2 select green, red and grey as
        // the resource names give them.
        colors = new int[3];
        colors[0] = context.getResources().getColor(R.color.main_green);
        colors[1] = context.getResources().getColor(R.color.main_red);
        colors[2] = context.getResources().getColor(R.color.main_grey);
        textPainter = new CenteredTextPainter();
    }
}
