/*
 * Decodes the back, selected, highlight and block images from resources and scales each to one
 * card size, keeping them in static fields that card sprites draw; the fields stay null until
 * loadBitmaps runs.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import obvirel.bestcardslite.R;

public abstract class CardBitmaps {
    public static void loadBitmaps(Context context, int width, int height) {
        // Filtering is on for smoother scaling, and a second call replaces all four bitmaps with
        // ones at the new size.
        backBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.back), width, height, true);
        selectedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.selected), width, height, true);
        highlightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.highlight), width, height, true);
        blockBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.blockimage), width, height, true);
    }

    public static Bitmap backBitmap;
    public static Bitmap selectedBitmap;
    public static Bitmap highlightBitmap;
    public static Bitmap blockBitmap;
}
