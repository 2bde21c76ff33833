/*
 * Draws one sprite in one of two modes fixed at construction: mode 0 paints a supplied face bitmap
 * through a rotation matrix, and mode 1 switches between two scaled cell images. The back field
 * holds a Matrix in mode 0 and a Bitmap in mode 1, and draw and rotate cast it to match. In mode 0
 * a caller should call rotate before drawing, since a new Matrix is the identity and ignores the
 * offsets.
 */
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
            // state 0: back holds a Matrix used to draw the rotated face bitmap
            public CardSprite2(Bitmap bitmap, int offsetX, int offsetY)
            {
                state = 0;
                back = new Matrix();

                faceBitmap = bitmap;
                this.offsetX = offsetX;
                this.offsetY = offsetY;

            }

            // state 1: back holds the closed-cell Bitmap
            public CardSprite2(Context context, int width, int height)
            {
                state = 1;
                // The open-cell image becomes the face, shown while flipped is true; the
                // closed-cell image becomes the back, shown otherwise.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rescellopen);
                faceBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rescellclose );

                back = Bitmap.createScaledBitmap(bitmap, width, height, true); 
            }

            public final void draw(Canvas canvas, Paint paint)
            {
                        switch(state)
                        {
                                                // Only the two constructors set state, to 0 or 1, so
                                                // this branch serves mode 1; its offsets stay 0
                                                // until a caller sets them.
                                                default:
                            if(flipped)
                            {
                                canvas.drawBitmap(faceBitmap, offsetX, offsetY, paint);
                            } else
                            {
                                canvas.drawBitmap((Bitmap) back, offsetX, offsetY, paint);
                            }
                            break;

                            // Nothing is drawn while flipped is false; the matrix alone places the
                            // face, so the offsets count only through rotate.
                            case 0:
                            if(flipped)
                            {
                                canvas.drawBitmap(faceBitmap, (Matrix) back, paint);
                            }
                            break;
                        }
            }

            /**
             * Valid only in mode 0; in mode 1 the cast to Matrix throws ClassCastException.
             */
            public final void rotate(int quarterTurns)
            {
                        Matrix matrix = (Matrix) back;
                              // Rotates about the face's centre, then shifts by the offsets; e.g.
                              // quarterTurns 1 on a 60 by 80 face turns 90 degrees about (30, 40),
                              // then moves by (offsetX, offsetY). Offsets changed later take
                              // effect only at the next rotate.
                              matrix.setRotate(quarterTurns * 90, faceBitmap.getWidth() / 2, faceBitmap.getHeight() / 2);
                              matrix.postTranslate(offsetX, offsetY);


            }

            public boolean flipped;
            public final int state;
            public int offsetX;
            public int offsetY;
            public final Bitmap faceBitmap;
            public final Object back;

}
