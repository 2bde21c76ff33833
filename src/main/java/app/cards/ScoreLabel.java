package app.cards;

import android.content.Context;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class ScoreLabel
{
    public final int index;

    public final int left;

    public final int top;

    public final int size;

    public final int colors[];

    public boolean active;

    public int offset;

    public int rank;

    public final Paint textPaint;
    public final CenteredTextPainter tween;

    public ScoreLabel(Context context, int i, int j, int k, int l)
    {
        index = i;
        left = j;
        top = k;
        size = l;
        // Text size is a third of l, e.g. 90 gives 30; no colour is set here.
        int i1 = l / 3;
        Paint paint = textPaint = new Paint(1);
        paint.setTextSize(i1);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        // Colour slots are 0 green, 1 red, 2 grey; other indices throw.
        colors = new int[3];
        colors[0] = context.getResources().getColor(R.color.main_green);
        colors[1] = context.getResources().getColor(R.color.main_red);
        colors[2] = context.getResources().getColor(R.color.main_grey);
        tween = new CenteredTextPainter();
    }
}
