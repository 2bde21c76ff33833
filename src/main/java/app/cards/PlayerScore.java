/*
 * Holds one player's score display for a HeartsTable: the localized name, the score and its last
 * change as numbers and as text, and layout and animation fields that other code drives.
 * updateTexts must be called after score or delta changes, since the strings are not rebuilt on
 * their own.
 */
package app.cards;

import android.graphics.Paint;
import android.graphics.Typeface;

import obvirel.bestcardslite.R;

public final class PlayerScore
{
    /**
     * Indexed by playerIndex, which must be 0 to 3 or the constructor throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int nameIds[] = {
            R.string.player_name, R.string.west_name, R.string.north_name, R.string.east_name
    };
    public final HeartsTable game;

    public final int width;

    public final int height;

    public final int greenColor;

    public final Paint textPaint;
    public final String name;
    public String scoreText;
    public String deltaText;
    public final CenteredTextPainter textPainter;

    public int score;
    public int delta;
    /**
     * From here down the position and animation fields are left by the constructor at false or 0
     * for other code to set.
     */
    public boolean sliding;
    public boolean counting;
    public int place;
    public int step;
    public int y;
    public int x;
    public int targetY;
    public int startY;
    public int startX;
    public int targetX;
    public int steps;
    public boolean visible;

    /**
     * Text size is height / 3, e.g. 60 gives 20.
     */
    public PlayerScore(int playerIndex, int width, int height, HeartsTable game)
    {
        // Placeholder texts that stay until the first updateTexts call.
        scoreText = "100";
        deltaText = "100";
        name = game.activity.getResources().getString(nameIds[playerIndex]);
        this.game = game;
        this.width = width;
        this.height = height;
        // Read from resources here; the constructor does not apply it to textPaint.
        greenColor = game.activity.getResources().getColor(R.color.main_green);
        textPaint = new Paint();
        textPaint.setTypeface(Typeface.create("Calibri", 0));
        textPaint.setTextSize(height / 3);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        textPainter = new CenteredTextPainter();
        score = 0;
        delta = 0;
        counting = false;
        sliding = false;
    }

    /**
     * Positive deltas get a plus sign, zero and negative ones print as is: 5 gives "+5", 0 gives
     * "0" and -3 gives "-3".
     */
    public final void updateTexts()
    {
        scoreText = String.valueOf(score);
        if (delta > 0)
        {
            deltaText = (new StringBuilder()).append("+").append(String.valueOf(delta)).toString();
        } else
        {
            deltaText = String.valueOf(delta);
        }
    }
}
