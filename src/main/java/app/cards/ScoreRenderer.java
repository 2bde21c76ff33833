package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

/**
 * Score table for the three players. Also fills the static
 * {@link #playerNames} cache with the localized player names.
 */
public final class ScoreRenderer {

    /** Player names indexed by player slot (player, west, east). */
    public static final String[] playerNames = new String[3];
    /** Whether the table is currently shown. */
    public boolean visible;
    /** Per-player scores indexed by player slot. */
    public int[] scores = new int[3];
    /** Anchor X coordinate of the table (top-left corner). */
    public final int x;
    /** Anchor Y coordinate of the table (top-left corner). */
    public final int y;
    /** Total table width in pixels. */
    public final int width;
    /** Total table height in pixels. */
    public final int height;
    /** Scaled background bitmap. */
    public final Bitmap background;
    /** Anti-aliased, centred white text paint. */
    public final Paint paint;
    public final CenteredTextPainter textPainter;

    /**
     * Builds the table -- scales the background, loads the player names
     * and sets up the text paint.
     */
    public ScoreRenderer(Context context, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The background is stretched to exactly width x height with filtering off, so its aspect
        // ratio is not kept.
        background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.scoreshower), width, height, false);
        // playerNames is static, so every new table overwrites the names that other code reads,
        // such as MessageDialog.show. Build a table before showing any message that uses a player
        // index.
        playerNames[0] = context.getString(R.string.player_name);
        playerNames[1] = context.getString(R.string.west_name);
        playerNames[2] = context.getString(R.string.east_name);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text is a third of the table height, so a height of 90 gives 30 px text.
        paint.setTextSize(height / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        textPainter = new CenteredTextPainter();
    }

}
