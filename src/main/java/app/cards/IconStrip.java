package app.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

/**
 * Score panel of the Thousand game with a column of three icons
 * (barrel, bolt, pencil) at its left edge.
 */
public final class IconStrip {

    /** Owning game. */
    public final ThousandGame game;

    /** Whether this strip is currently shown. */
    public boolean visible = false;
    /** Player whose counters each column shows: left, bottom and right seat. */
    public final int[] playerOrder = new int[] { 1, 0, 2 };
    /** Loaded icon bitmaps: barrel, bolt, pencil. */
    public final Bitmap[] icons = new Bitmap[3];
    /** Left edge of each icon. */
    public final int[] iconX = new int[3];
    /** Top edge of each icon. */
    public final int[] iconY = new int[3];
    /** Anchor X coordinate of the strip (top-left). */
    public final int x;
    /** Anchor Y coordinate of the strip (top-left). */
    public final int y;
    /** Total strip width in pixels. */
    public final int width;
    /** Total strip height in pixels. */
    public final int height;
    /** Scaled background bitmap. */
    public final Bitmap background;
    /** Anti-aliased, centred white text paint. */
    public final Paint paint;
    public final CenteredTextPainter textPainter;

    /**
     * Builds the strip -- loading the icons, scaling the background and
     * computing the icon positions.
     *
     * @param game   owning game
     * @param x      strip anchor X (top-left corner)
     * @param y      strip anchor Y (top-left corner)
     * @param width  total strip width in pixels
     * @param height total strip height in pixels
     */
    public IconStrip(ThousandGame game, int x, int y, int width, int height) {
        this.game = game;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Text is a fifth of the strip height, so a height of 200 gives 40 px text.
        int textSize = height / 5;
        background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(game.activity.getResources(), R.drawable.scoreshower),
                                               width, height, false);
        // Each icon is a quarter of the strip height. Its width keeps the bitmap's aspect ratio.
        int iconSize = height / 4;
        Bitmap bitmap = BitmapFactory.decodeResource(game.activity.getResources(), R.drawable.barrel_failed);
        // Multiplying before dividing keeps integer precision. A 60x40 source with iconSize 50
        // gives 50 * 60 / 40 = 75, so the icon is 75x50.
        icons[0] = Bitmap.createScaledBitmap(bitmap, iconSize * bitmap.getWidth() / bitmap.getHeight(), iconSize, false);
        bitmap = BitmapFactory.decodeResource(game.activity.getResources(), R.drawable.bolt);
        icons[1] = Bitmap.createScaledBitmap(bitmap, iconSize * bitmap.getWidth() / bitmap.getHeight(), iconSize, false);
        bitmap = BitmapFactory.decodeResource(game.activity.getResources(), R.drawable.pencil);
        icons[2] = Bitmap.createScaledBitmap(bitmap, iconSize * bitmap.getWidth() / bitmap.getHeight(), iconSize, false);
        // Icons are centred at one eighth of the width, one per third of the height.
        for (int i = 0; i < icons.length; i++) {
            iconX[i] = x + width / 8 - icons[i].getWidth() / 2;
            // Centres fall at 1/6, 3/6 and 5/6 of the height. With y 0, height 120 and 20 px
            // icons, the tops are 10, 50 and 90.
            iconY[i] = y + ((2 * i + 1) * height / 6) - icons[i].getHeight() / 2;
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        textPainter = new CenteredTextPainter();
    }
}
