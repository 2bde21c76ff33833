/*
 * Holds the layout and text of a score table with three rows of six cells, drawn over a background
 * bitmap scaled to the table's size. Every row starts with the same six localized headings in the
 * same column order, for callers to read or replace; visible starts false. Nothing is drawn here.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;

import obvirel.bestcardslite.R;

public final class ScoreTable
{
    public final int x;

    public final int y;

    public final int width;

    public final int height;

    public final int rowHeight;
    public boolean visible;

    /**
     * Indexed [row][column], rows 0 to 2 and columns 0 to 5.
     */
    public final String cells[][] = new String[3][6];

    public final Bitmap bitmap;
    public final Paint textPaint;

    /**
     * Starts as an empty Rect; the constructor never sets it.
     */
    public final Rect bounds;

    public ScoreTable(Context context, int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The row height is a tenth of height and text a sixteenth, e.g. height 320 gives 32 and 20.
        rowHeight = height / 10;
        // Scaled without filtering to exactly width by height, whatever the drawable's own
        // proportions.
        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.spades_scoretable), width, height, false);
        Paint paint = textPaint = new Paint(1);
        paint.setTextSize(height / 16);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        paint.setColor(-1);
        bounds = new Rect();
        // Each row gets the same column order: old score, contract score, nil score, extra score,
        // score, new score, as named by the string resources.
        cells[0][0] = context.getString(R.string.spades_old_score);
        cells[0][1] = context.getString(R.string.spades_contract_score);
        cells[0][2] = context.getString(R.string.spades_nil_score);
        cells[0][3] = context.getString(R.string.spades_extra_score);
        cells[0][4] = context.getString(R.string.spades_score);
        cells[0][5] = context.getString(R.string.spades_new_score);
        cells[1][0] = context.getString(R.string.spades_old_score);
        cells[1][1] = context.getString(R.string.spades_contract_score);
        cells[1][2] = context.getString(R.string.spades_nil_score);
        cells[1][3] = context.getString(R.string.spades_extra_score);
        cells[1][4] = context.getString(R.string.spades_score);
        cells[1][5] = context.getString(R.string.spades_new_score);
        cells[2][0] = context.getString(R.string.spades_old_score);
        cells[2][1] = context.getString(R.string.spades_contract_score);
        cells[2][2] = context.getString(R.string.spades_nil_score);
        cells[2][3] = context.getString(R.string.spades_extra_score);
        cells[2][4] = context.getString(R.string.spades_score);
        cells[2][5] = context.getString(R.string.spades_new_score);
    }
}
