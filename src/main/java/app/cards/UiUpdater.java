package app.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import obvirel.bestcardslite.MainActivity;
import obvirel.bestcardslite.R;

/**
 * UI update posted from worker threads: {@link #kind} selects which widget
 * of {@link #target} gets refreshed.
 */
public final class UiUpdater implements Runnable {
    /** Dispatch code selecting the update performed in {@link #run()}. */
    public final int kind;
    /** Object whose widget is updated (cast back inside {@link #run()}). */
    public final Object target;

    /**
     * Builds a wrapper bound to a specific object and dispatch code.
     *
     * @param target the object the matching {@link #run()} branch casts back to
     * @param kind   dispatch code
     */
    public UiUpdater(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // These branches touch views, so the runnable must run on the UI thread. Each code also
        // expects its own target class; a mismatched pair throws ClassCastException.
        switch (kind) {
        case 0:
            ((ScoreCounter) target).label.setText((String) ((ScoreCounter) target).timerOrText);
            break;
        case 1:
            ((ScoreCounter2) target).view.setText(String.valueOf(((ScoreCounter2) target).score));
            break;
        // Shown as mm:ss with minutes wrapping at 60. For example, 3725 seconds shows 02:05.
        case 2:
            ((GameTimer) target).display.setText(String.format("%02d:%02d", ((GameTimer) target).elapsedSeconds / 60L % 60L,
                    ((GameTimer) target).elapsedSeconds % 60L));
            break;
        case 3: {
            // Lay out the eight game tiles at half the screen's longer / shorter side.
            MainActivity activity = (MainActivity) target;
            View mainView = activity.findViewById(R.id.main_view);
            int max = Math.max(mainView.getWidth(), mainView.getHeight());
            int min = Math.min(mainView.getWidth(), mainView.getHeight());
            // Tiles are half the longer side wide and half the shorter side high. A 1920x1080 view
            // gives 960x540 tiles.
            activity.tileWidth = (int) (max * 0.5F);
            activity.tileHeight = (int) (min * 0.5F);
            // gameButtonIds, gameNames and gameTitleIds each need at least eight entries.
            for (int i = 0; i < 8; i++) {
                View tile = activity.findViewById(MainActivity.gameButtonIds[i]);
                tile.getLayoutParams().width = activity.tileWidth;
                tile.getLayoutParams().height = activity.tileHeight;
                tile.setOnClickListener(activity);
                File screenShot = new File(activity.getFilesDir(), MainActivity.gameNames[i] + ".png");
                // A missing or undecodable screenshot leaves the tile's image as it was.
                if (screenShot.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(screenShot.getPath());
                    if (bitmap != null) {
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, activity.tileWidth, activity.tileHeight, true);
                        ((ImageView) tile.findViewById(R.id.game_screenshot_imageView)).setImageBitmap(scaled);
                        // The full-size decode is released once the scaled copy has been set; a
                        // decode of the tile's size is the copy itself and stays.
                        if (scaled != bitmap)
                            bitmap.recycle();
                    }
                }
                ((TextView) tile.findViewById(R.id.game_name_textView)).setText(MainActivity.gameTitleIds[i]);
            }
            break;
        }
        case 4:
            // Nothing to update.
            break;
        case 5:
        case 6:
        case 8:
            ((ScoreCounter) target).label.setText(String.valueOf(((ScoreCounter) target).score));
            break;
        case 7:
            ((PyramidTimer) target).label.setText(String.format("%02d:%02d", ((PyramidTimer) target).lastTick / 60L % 60L,
                    ((PyramidTimer) target).lastTick % 60L));
            break;
        // Every code above 8 ends up in the YukonTimer branch.
        default:
            ((YukonTimer) target).label.setText(String.format("%02d:%02d", ((YukonTimer) target).lastTick / 60L % 60L,
                    ((YukonTimer) target).lastTick % 60L));
            break;
        }
    }
}
