package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class CellSprite {
    public final Bitmap bitmap;
    public int x;
    public int y;

    /**
     * Decodes the cell drawable and scales it to w by h with filtering; x and y start at 0.
     */
    public CellSprite(Context context, int w, int h) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.cell);
        this.bitmap = Bitmap.createScaledBitmap(bmp, w, h, true);
    }

    public final void draw(Canvas c, Paint p) {
        c.drawBitmap(this.bitmap, this.x, this.y, p);
    }
}
