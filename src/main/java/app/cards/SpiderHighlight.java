package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class SpiderHighlight
{
    public final int index;

    public final int y;

    public final Bitmap highlight;

    public final Paint paint;

    public int state;

    /**
     * k and l are the highlight's width and height, scaled with filtering; state starts at 0.
     */
    public SpiderHighlight(Context context, int i, int j, int k, int l)
    {
        index = i;
        y = j;
        Paint paint1 = new Paint(1);
        paint = paint1;
        highlight = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.spider_empty_highlight), k, l, true);
        state = 0;
    }
}
