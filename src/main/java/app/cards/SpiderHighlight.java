/*
 * Holds a highlight image scaled with filtering to a given size, the point to draw it at, an
 * anti-aliased paint, and a framesLeft counter that other code sets and reads.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class SpiderHighlight
{
    public final int x;

    public final int y;

    public final Bitmap highlight;

    public final Paint paint;

    public int framesLeft;

    /**
     * width and height are the highlight's size, scaled with filtering; framesLeft starts at 0.
     */
    public SpiderHighlight(Context context, int x, int y, int width, int height)
    {
        // The point is fixed once built; the highlight cannot be moved without a new object.
        this.x = x;
        this.y = y;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlight = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.spider_empty_highlight), width, height, true);
        framesLeft = 0;
    }
}
