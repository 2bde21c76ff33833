/*
 * Shows one status message on a canvas, with an optional second line and a framed box. setState or
 * setStateWithScore picks the text by state index from a table loaded once from string resources,
 * and draw positions and paints it. Both setters clear boxVisible, so a caller that wants the box
 * sets boxVisible, and fills bounds, after each state change.
 */
package app.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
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
                            int x;
                            int y;
                            if (customPosition)
                            {
                                x = customX;
                                y = customY;
                            } else
                            if (state >= 5 && state <= 7)
                            {
                                x = resultX;
                                y = resultY;
                            } else
                            {
                                x = baseX;
                                y = baseY;
                            }
                            // The box is filled with the resource colour and then outlined in
                            // white over the same bounds; that order keeps the outline on top.
                            if (boxVisible)
                            {
                                paint.setColor(color);
                                paint.setStyle(android.graphics.Paint.Style.FILL);
                                canvas.drawRect(bounds, paint);
                                paint.setColor(Color.WHITE);
                                paint.setStyle(android.graphics.Paint.Style.STROKE);
                                canvas.drawRect(bounds, paint);
                            }
                            // The box branch leaves the paint in STROKE style, so fill and white
                            // are restored before text, or the text would be drawn outlined.
                            paint.setColor(Color.WHITE);
                            paint.setStyle(android.graphics.Paint.Style.FILL);
                            // With a subtext the two lines sit textSize above and below the centre,
                            // e.g. 24 gives centres 48 apart.
                            if (subtext == null)
                            {
                                textPainter.drawCentered(text, canvas, paint, x, y);
                            } else
                            {
                                textPainter.drawCentered(text, canvas, paint, x, y - textSize);
                                textPainter.drawCentered(subtext, canvas, paint, x, textSize + y);
                            }
        }// draw

    /**
     * Base and result positions both start at the given point, so states 5 to 7 draw in the same
     * place until resultX and resultY are changed.
     */
    public MessageBox(Context context, int x, int y, int textSize)
        {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.create("Calibri", Typeface.NORMAL));
            paint.setTextSize(textSize);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            baseX = x;
            baseY = y;
            resultX = x;
            resultY = y;
            customPosition = false;
            // bounds starts empty (all zero) and is not sized here; it must be filled before a
            // visible box shows anything.
            bounds = new RectF();
            color = context.getResources().getColor(R.color.main_green);
            this.textSize = textSize;
            textPainter = new CenteredTextPainter();
            Resources resources = context.getResources();
            // The table is indexed by state, 0 to 12; entries are assigned out of order, but every
            // slot is filled.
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
            // Used only by setStateWithScore to build the second line.
            scorePrefix = resources.getString(R.string.your_score);
            // Ends in state 4 with no subtext and the box hidden.
            setState(4);
        }

    /**
     * state must be 0 to 12 or the lookup throws ArrayIndexOutOfBoundsException; any earlier
     * subtext and box are dropped.
     */
    public final void setState(int state) 
        {
            this.state = state;
            text = messages[state];
            subtext = null;
            boxVisible = false;
        }

        /**
         * When showScore is set the subtext becomes the score prefix, a space and score; otherwise
         * there is none. The box is hidden either way.
         */
        public final void setStateWithScore(int state, boolean showScore, int score)
        {
            this.state = state;
            text = messages[state];
            StringBuilder stringbuilder;
            if (showScore)
            {
                stringbuilder = new StringBuilder();
                // E.g. score 42 gives the prefix, a space and 42 as the subtext, drawn under the
                // main line.
                stringbuilder.append(scorePrefix).append(" ").append(score);
            } else
            {
                stringbuilder = null;
            }
            subtext = stringbuilder != null ? stringbuilder.toString() : null;
            boxVisible = false;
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

    /**
     * Starts at the base point; draw uses it only for states 5 to 7 when customPosition is false.
     */
    public int resultX;

    public int resultY;

    public final Paint paint;

    /**
     * Read by draw only while customPosition is true, which takes priority over every state.
     */
    public int customX;

    public int customY;

    public boolean customPosition;

    public boolean boxVisible;

    /**
     * Drives both the text, through setState, and the position choice in draw.
     */
    public int state;

}
