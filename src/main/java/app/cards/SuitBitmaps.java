/*
 * Loads five drawables into a fixed-order array, each scaled without filtering to w by h, and
 * stores a top-left point and a selected index that starts at 0.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import obvirel.bestcardslite.R;

public final class SuitBitmaps
{
    public final Bitmap suitBitmaps[];

    public final int left;

    public final int top;

    public int selected;

    public SuitBitmaps(Context context, int x, int y, int w, int h)
    {
        // Slots 0 to 4 follow the decode order below; any index into this array must stay in that
        // range.
        suitBitmaps = new Bitmap[5];
        // x and y are kept as left and top; w and h are used only for scaling.
        left = x;
        top = y;
        suitBitmaps[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pikisuit), w, h, false);
        suitBitmaps[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.bubnisuit), w, h, false);
        suitBitmaps[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.krestisuit), w, h, false);
        suitBitmaps[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.chervisuit), w, h, false);
        suitBitmaps[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.aces), w, h, false);
    }
}
