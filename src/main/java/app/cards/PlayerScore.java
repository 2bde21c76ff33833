package app.cards;

import android.graphics.Paint;
import android.graphics.Typeface;

import obvirel.bestcardslite.R;

public final class PlayerScore
{
    /**
     * Indexed by the first constructor argument; values outside 0 to 3 throw.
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
    public final CenteredTextPainter tween;

    public int score;
    public int delta;
    public boolean active;
    public boolean dealer;
    public int bid;
    public int tricks;
    public int seat;
    public int rank;
    public int handCount;
    public int roundScore;
    public int trickCount;
    public int pileCount;
    public int points;
    public boolean passed;

    /**
     * j and k are width and height; text size is k / 3, e.g. 60 gives 20.
     */
    public PlayerScore(int i, int j, int k, HeartsTable heartstable)
    {
        // Placeholder text until updateTexts runs.
        scoreText = "100";
        deltaText = "100";
        name = heartstable.activity.getResources().getString(nameIds[i]);
        game = heartstable;
        width = j;
        height = k;
        greenColor = heartstable.activity.getResources().getColor(R.color.main_green);
        textPaint = new Paint();
        textPaint.setTypeface(Typeface.create("Calibri", 0));
        textPaint.setTextSize(k / 3);
        textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        tween = new CenteredTextPainter();
        score = 0;
        delta = 0;
        dealer = false;
        active = false;
    }

    /**
     * Only positive deltas get a plus sign: 5 gives "+5", 0 gives "0", -3 gives "-3".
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
