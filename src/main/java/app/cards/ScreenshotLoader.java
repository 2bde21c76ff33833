package app.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import obvirel.bestcardslite.MainActivity;
import obvirel.bestcardslite.R;

/**
 * Loads a game's saved screenshot ("<i>gameName</i>.png" in the files
 * directory) into the given tile, scaled to the current tile size.
 */
public final class ScreenshotLoader implements Runnable {
    /** Owning chooser (source of the tile size). */
    public final MainActivity activity;
    /** Index into {@link MainActivity#gameNames}. */
    public final int index;
    /** Tile view holding the screenshot image view. */
    public final View container;

    /**
     * Builds a loader bound to a tile.
     *
     * @param activity  chooser activity
     * @param index     game index whose screenshot should be loaded
     * @param container tile view
     */
    public ScreenshotLoader(MainActivity activity, int index, View container) {
        this.activity = activity;
        this.index = index;
        this.container = container;
    }

    @Override
    public void run() {
        // Large screenshots can exhaust the heap. OutOfMemoryError is caught so the chooser keeps
        // running without that image.
        try {
            File screenShot = new File(activity.getFilesDir(),
                                       MainActivity.gameNames[index] + ".png");
            // decodeFile returns null when the file is missing or cannot be decoded, and the tile
            // is then left unchanged.
            final Bitmap bitmap = BitmapFactory.decodeFile(screenShot.getPath());
            // tileWidth and tileHeight have to be positive before this runs, because
            // createScaledBitmap rejects a zero size.
            if (bitmap != null) {
                ((ImageView) container.findViewById(R.id.game_screenshot_imageView)).setImageBitmap(Bitmap.createScaledBitmap(bitmap, activity.tileWidth,
                                                                                                                            activity.tileHeight, true));
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
