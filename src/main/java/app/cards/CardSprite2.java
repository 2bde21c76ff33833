package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class CardSprite2
{
            // state 0: backBitmap holds a Matrix used to draw the rotated face bitmap
            public CardSprite2(Bitmap bitmap, int i, int j)
            {
                state = 0;
                // A new Matrix is the identity, so until rotate runs the face draws at the canvas
                // origin, not at the offset.
                backBitmap = new Matrix();

                faceBitmap = bitmap;
                offsetX = i;
                offsetY = j;

            }

            // state 1: backBitmap holds the closed-cell Bitmap
            public CardSprite2(Context context, int i, int j)
            {
                state = 1;
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rescellopen);
                faceBitmap = Bitmap.createScaledBitmap(bitmap, i, j, true);
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rescellclose );

                backBitmap = Bitmap.createScaledBitmap(bitmap, i, j, true); 
            }

            public final void draw(Canvas canvas, Paint paint)
            {
                int i = state;
                Bitmap bitmap = faceBitmap;
                Object obj = backBitmap;
                        switch(i)
                        {
                                                // State 1 shows the open face when flipped,
                                                // otherwise the closed back, both at the offset.
                                                default:
                            if(flipped)
                            {
                                canvas.drawBitmap(bitmap, offsetX, offsetY, paint);
                            } else
                            {
                                canvas.drawBitmap(((Bitmap) (obj)), offsetX, offsetY, paint);
                            }
                            break;

                            // State 0 draws only when flipped; an unflipped card draws nothing.
                            case 0:
                            if(flipped)
                            {
                                canvas.drawBitmap(bitmap, ((android.graphics.Matrix) (obj)), paint);    
                            }
                            break;
                        }
            }

            /**
             * Only for state 0; in state 1 the cast throws ClassCastException. Turns in quarter
             * turns about the face centre, e.g. 1 gives 90 degrees, then moves to the offset, so a
             * later offset change needs another call.
             */
            public final void rotate(int i)
            {
                        Object obj = backBitmap;
                        android.graphics.Matrix matrix = (Matrix) obj;
                        Bitmap bitmap = faceBitmap;
                              matrix.setRotate(i * 90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                              ((Matrix)obj).postTranslate(offsetX, offsetY); ; 


            }

            public boolean flipped;
            public final int state;
            public int offsetX;
            public int offsetY;
            public final Bitmap faceBitmap;
            public final Object backBitmap;

}
