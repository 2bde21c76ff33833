/*
 * Robolectric tests of MainActivity, the menu: the size and title of its eight tiles, which game
 * activity each tile starts and with what request code, and how a PNG screenshot a game leaves in
 * the files directory appears on that game's tile when the menu gets the game's request code back.
 * GAMES lists the game activities in the order of MainActivity.gameButtonIds, so index i ties a
 * tile to its activity and its request code.
 */
package obvirel.bestcardslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    /**
     * Order matters: entry i must match gameButtonIds[i] and request code i.
     */
    private static final Class<?>[] GAMES = {KlondikeActivity.class, FreeCellActivity.class, HeartsActivity.class,
            SpiderActivity.class, SpadesActivity.class, ThousandActivity.class, YukonActivity.class, PyramidActivity.class};

    @Test
    public void menuShowsEightSizedTilesThatStartTheirGames() {
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        GameHost.idle();
        View main = menu.findViewById(R.id.main_view);
        // Tiles take half the longer and half the shorter side of the main view, e.g. 1280 by 720
        // gives 640 by 360 tiles, whatever the orientation.
        int longer = Math.max(main.getWidth(), main.getHeight()), shorter = Math.min(main.getWidth(), main.getHeight());
        ShadowActivity shadow = shadowOf(menu);
        for (int i = 0; i < 8; i++) {
            View tile = menu.findViewById(MainActivity.gameButtonIds[i]);
            assertEquals(longer / 2, tile.getLayoutParams().width);
            assertEquals(shorter / 2, tile.getLayoutParams().height);
            assertEquals(menu.getString(MainActivity.gameTitleIds[i]),
                    ((TextView) tile.findViewById(R.id.game_name_textView)).getText().toString());
            tile.performClick();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(GAMES[i].getName(), started.intent.getComponent().getClassName());
            // The request code equals the tile index, which onActivityResult uses to pick the tile
            // to refresh.
            assertEquals(i, started.requestCode);
        }
        menu.findViewById(R.id.about_button).performClick();
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningFromAGamePutsItsScreenshotOnItsTile() throws Exception {
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        GameHost.idle();
        ImageView spider = menu.findViewById(MainActivity.gameButtonIds[3]).findViewById(R.id.game_screenshot_imageView);
        ImageView hearts = menu.findViewById(MainActivity.gameButtonIds[2]).findViewById(R.id.game_screenshot_imageView);
        Drawable before = hearts.getDrawable();
        // A 40 by 30 opaque red image; only its centre pixel is checked, so scaling it onto the
        // tile does not matter.
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(new File(menu.getFilesDir(), "spider.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Code 3 is Spider, whose spider.png was just written; code 2 is Hearts, which has no new
        // file, so its tile must keep the drawable it had.
        menu.onActivityResult(3, 0, new Intent());
        menu.onActivityResult(2, 0, new Intent());
        GameHost.idle();
        Bitmap shown = ((BitmapDrawable) spider.getDrawable()).getBitmap();
        assertEquals(0xFFFF0000, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertSame(before, hearts.getDrawable());
        assertNotSame(before, spider.getDrawable());
    }

    @Test
    public void aScreenshotOfTheTilesOwnSizeStaysShown() throws Exception {
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        GameHost.idle();
        // An image of exactly the tile's size; the menu built next must show it with its bitmap
        // not recycled.
        Bitmap shot = Bitmap.createBitmap(menu.tileWidth, menu.tileHeight, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(menu.getFilesDir(), "klondike.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A new menu reads the screenshot file when it is created.
        menu = Robolectric.setupActivity(MainActivity.class);
        GameHost.idle();
        ImageView klondike = menu.findViewById(MainActivity.gameButtonIds[0]).findViewById(R.id.game_screenshot_imageView);
        assertFalse(((BitmapDrawable) klondike.getDrawable()).getBitmap().isRecycled());
        GameHost.screenshot(menu, "menu_tile_sized_shot");
    }
}
