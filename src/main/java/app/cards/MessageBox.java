package app.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import obvirel.bestcardslite.R;

public final class MessageBox
{
    /**
     * Text position: a custom position wins, then states 5 to 7 use the result position, and
     * everything else the base one.
     */
    public void draw(Canvas canvas)
        {
                            int i;
                            int j;
                            if (customPosition)
                            {
                                i = customX;
                                j = customY;
                            } else
                            if (state >= 5 && state <= 7)
                            {
                                i = resultX;
                                j = resultY;
                            } else
                            {
                                i = baseX;
                                j = baseY;
                            }
                            // The box is optional, but the text is drawn either way.
                            if (visible)
                            {
                                paint.setColor(color);
                                paint.setStyle(android.graphics.Paint.Style.FILL);
                                canvas.drawRect(bounds, paint);
                                paint.setColor(-1);
                                paint.setStyle(android.graphics.Paint.Style.STROKE);
                                canvas.drawRect(bounds, paint);
                            }
                            // The outline left the paint in STROKE style, so the text needs FILL
                            // and white reset.
                            paint.setColor(-1);
                            paint.setStyle(android.graphics.Paint.Style.FILL);
                            // With a subtext the two lines sit textSize above and below the centre,
                            // e.g. 24 gives centres 48 apart.
                            if (subtext == null)
                            {
                                textPainter.drawCentered(text, canvas, paint, i, j);
                            } else
                            {
                                textPainter.drawCentered(text, canvas, paint, i, j - textSize);
                                textPainter.drawCentered(subtext, canvas, paint, i, textSize + j);
                            }
        }// draw

    public MessageBox(Context context1, int i, int j, int k)
        {
            Paint paint1 = new Paint();
            paint = paint1;
            paint1.setColor(-1);
            paint1.setTypeface(Typeface.create("Calibri", 0));
            paint1.setTextSize(k);
            paint1.setTextAlign(android.graphics.Paint.Align.CENTER);
            baseX = i;
            baseY = j;
            resultX = i;
            resultY = j;
            customPosition = false;
            // All zeros until a caller sets it; draw fills whatever bounds holds.
            bounds = new RectF();
            color = context1.getResources().getColor(R.color.main_green);
            textSize = k;
            textPainter = new CenteredTextPainter();
            Resources resources = context1.getResources();
            // The index is the state number, so states run 0 to 12.
            messages = new String[13];
            messages[1] = resources.getString(R.string._3_cards_to_the_left);
            messages[3] = resources.getString(R.string._3_cards_to_the_right);
            messages[2] = resources.getString(R.string._3_cards_to_the_front);
            messages[0] = resources.getString(R.string.your_move);
            messages[4] = "";
            messages[5] = resources.getString(R.string.next_deal);
            messages[6] = resources.getString(R.string.game_over);
            messages[7] = resources.getString(R.string.you_win);
            messages[8] = resources.getString(R.string.your_contract);
            messages[9] = resources.getString(R.string.bid_higher_or_pass);
            messages[10] = resources.getString(R.string.you_won_bidding);
            messages[11] = resources.getString(R.string.give_away_two_unwanted_cards);
            messages[12] = resources.getString(R.string.now_you_can_order_the_game);
            scorePrefix = resources.getString(R.string.your_score);
            // Starts in state 4, whose message is empty, with the box hidden.
            setState(4);
        }

    /**
     * Values outside 0 to 12 throw. Clears the subtext and hides the box, so callers re-show it
     * afterwards.
     */
    public final void setState(int i) 
        {
            state = i;
            text = messages[i];
            subtext = null;
            visible = false;
        }

        /**
         * When flag is set the subtext becomes the score prefix, a space and j; otherwise there is
         * none. The box is hidden either way.
         */
        public final void setStateWithScore(int i, boolean flag, int j)
        {
            state = i;
            text = messages[i];
            StringBuilder stringbuilder;
            if (flag)
            {
                stringbuilder = new StringBuilder();
                stringbuilder.append(scorePrefix).append(" ").append(j);
            } else
            {
                stringbuilder = null;
            }
            subtext = stringbuilder != null ? stringbuilder.toString() : null;
            visible = false;
        }

    public String text;

    public String subtext;

    public final String messages[];
    public final String scorePrefix;
    public final int baseX;

    public final int baseY;

    public final RectF bounds;

    public final int color;

    public final int textSize;

    public final CenteredTextPainter textPainter;

    public int resultX;

    public int resultY;

    public final Paint paint;

    public int customX;

    public int customY;

    public boolean customPosition;

    public boolean visible;

    public int state;

}
