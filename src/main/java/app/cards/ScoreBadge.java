package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class ScoreBadge {
    /**
     * A positive count shows as its digits, zero shows the pass text and any negative value shows
     * "-"; for example 3 gives "3" and -1 gives "-".
     */
    public void updateScore(int turnsLeft) {
        if (turnsLeft > -1)
            scoreText = turnsLeft > 0 ? String.valueOf(turnsLeft) : passText;
        else
            scoreText = "-";
    }

    public ScoreBadge(Context context, int xOrigin, int yOrigin, int diameter, int scoreY, int rowIndex) {
        left = xOrigin;
        top = yOrigin;
        width = diameter;
        height = scoreY;
        scoreBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.scoreshower), diameter, scoreY, false);
        barrelBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.barrel), diameter / 2, scoreY / 2, false);
        // rowIndex selects from playerNameIds, so only 0, 1 and 2 are valid; any other value
        // throws ArrayIndexOutOfBoundsException.
        playerName = context.getString(playerNameIds[rowIndex]);
        passText = context.getString(R.string.thousand_pass);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Integer division: a badge 90 pixels high gets 30-pixel text.
        textPaint.setTextSize(scoreY / 3);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textDrawer = new CenteredTextPainter();
    }

    public boolean highlighted = false;
    public boolean dimmed = false;

    // Instance state
    public int playerIndex;
    public String scoreText;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final Bitmap scoreBitmap;
    public final Bitmap barrelBitmap;
    public final String playerName;
    public final String passText;
    public final Paint textPaint;
    public final CenteredTextPainter textDrawer;
    public static final int[] playerNameIds = {R.string.player_name, R.string.west_name, R.string.east_name};
}
