/*
 * Holds the images and text for one player's score badge. The constructor scales a background to
 * the badge size and a barrel image to half of it, looks up the player's name and the pass text,
 * and prepares a white, centered text paint a third of the badge height high. updateScore turns a
 * bid into the text to show. The class draws nothing itself, and every field is public.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

public final class ScoreBadge {
    /**
     * A positive bid shows as its digits, zero shows the pass text and any negative value shows
     * "-"; for example 3 gives "3" and -1 gives "-".
     */
    public void updateScore(int bid) {
        if (bid > -1)
            bidText = bid > 0 ? String.valueOf(bid) : passText;
        else
            bidText = "-";
    }

    public ScoreBadge(Context context, int x, int y, int width, int height, int player) {
        left = x;
        top = y;
        this.width = width;
        this.height = height;
        // Scaling filter is off for both images; the barrel gets half the width and height, so a
        // 120 by 60 badge gives a 60 by 30 barrel.
        background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.scoreshower), width, height, false);
        barrelBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.barrel), width / 2, height / 2, false);
        // player selects from playerNameIds, so only 0, 1 and 2 are valid; any other value
        // throws ArrayIndexOutOfBoundsException.
        playerName = context.getString(playerNameIds[player]);
        passText = context.getString(R.string.thousand_pass);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Integer division, so a badge 50 pixels high gets text 16 pixels high.
        textPaint.setTextSize(height / 3);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPainter = new CenteredTextPainter();
    }

    /**
     * visible and onBarrel start false, and bidText stays null until the first updateScore call.
     */
    public boolean visible = false;
    public boolean onBarrel = false;

    // Instance state
    public int meldPoints;
    public String bidText;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final Bitmap background;
    public final Bitmap barrelBitmap;
    public final String playerName;
    public final String passText;
    public final Paint textPaint;
    public final CenteredTextPainter textPainter;
    /**
     * Indexes 0, 1 and 2 give the player, west and east name strings, matching the player argument
     * of the constructor.
     */
    public static final int[] playerNameIds = {R.string.player_name, R.string.west_name, R.string.east_name};
}
