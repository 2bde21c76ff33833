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
     * Decodes the cell drawable and scales it to width by height with filtering; x and y start
     * at 0.
     */
    public CellSprite(Context context, int width, int height) {
        this.bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.cell), width, height, true);
    }

    public final void draw(Canvas canvas, Paint paint) {
        canvas.drawBitmap(this.bitmap, this.x, this.y, paint);
    }
}
