/*
 * Game screen that keeps a played/won tally in a Position: onCreate reads it from a file in app
 * storage, the game callbacks raise its counters, the statistics button hands it to the statistics
 * screen, and onDestroy writes it back. layoutButtons sizes the buttons and sets their margins.
 * The engine is the FreeCellSurfaceView found in the inflated layout.
 */
package obvirel.bestcardslite;

import app.cards.BaseGameActivity;
import app.cards.Position;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FreeCellActivity extends BaseGameActivity {

    /**
     * row counts games played and col counts games won; it is null until onCreate, which always
     * sets it.
     */
    public Position stats = null;

    @Override
    public final void layoutButtons() {
        // The sizing runs once per activation. Clearing buttonsUnsized makes repeat calls return early
        // until something sets it again.
        if (!buttonsUnsized) return;
        buttonsUnsized = false;
        final var menuButton = (Button) findViewById(R.id.menu_button);
        sizeMenuButton(menuButton);
        var button = (Button) findViewById(R.id.undo_button);
        sizeWideButton(button);
        var layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // The undo button's right margin is half the engine width less two thirds of the button
        // width, e.g. 1080 and 300 give 540 - 200 = 340 px.
        layoutParams.setMargins(0, 0, engine.getWidth() / 2 - button.getWidth() * 2 / 3, 0);
        ((TextView) findViewById(R.id.divider)).setTextSize(TypedValue.COMPLEX_UNIT_PX, menuButton.getLayoutParams().height * 4 / 5);
        ((TextView) findViewById(R.id.emptyShower)).setTextSize(TypedValue.COMPLEX_UNIT_PX, menuButton.getLayoutParams().height * 4 / 5);
        ((TextView) findViewById(R.id.fullShower)).setTextSize(TypedValue.COMPLEX_UNIT_PX, menuButton.getLayoutParams().height * 4 / 5);

        button = (Button) findViewById(R.id.newgame_button);
        sizeButton(button);
        layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // Example: a 120 px button over a 100 px menu button gets 120 - 100 + 20 = 40 px bottom
        // margin.
        layoutParams.setMargins(0, 0, 0, button.getHeight() - menuButton.getHeight() + 20);

        button = (Button) findViewById(R.id.retry_button);
        sizeButton(button);
        layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 20);

        button = (Button) findViewById(R.id.statistic_button);
        sizeButton(button);
        layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, button.getHeight() + 20);

        button = (Button) findViewById(R.id.help_button);
        sizeButton(button);
        layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 20);
    }

    @Override
    public final void onNewGame(Object payload) {
        // Both a new game and a retry count as a played game.
        ++stats.row;
    }

    @Override
    public final void onGameWon(Object payload, int score) {
        // Each event counts as a win. The score argument is ignored.
        ++stats.col;
    }

    @Override
    public final void onRetry(Object payload) {
        ++stats.row;
    }

    @Override
    public final void openHelp() {
        final var intent = new Intent(getApplicationContext(), BaseHelpActivity.class);
        // The help screen shows this string id in place of its general help text.
        intent.putExtra("help_intent_data", R.string.freecell_help);
        startActivity(intent);
    }

    @Override
    public final void openStatistics() {
        final var intent = new Intent(getApplicationContext(), FreeCellStatisticsActivity.class);
        intent.putExtra("statistics_intent_data", stats);
        startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameName = "freecell";
        // The gameName value is also the file name stem, giving "freecell.dat". It must be set
        // before loading and stay unchanged until the save in onDestroy.
        try (var input = new ObjectInputStream(new FileInputStream(new File(getFilesDir(), gameName + ".dat")))) {
            // A missing or unreadable file leaves stats null, so the check below starts a fresh
            // tally.
            stats = (Position) input.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (stats == null)
            stats = new Position();
        setContentView(R.layout.freecell_activity_layout);
        // The layout's game_surfaceview must be a FreeCellSurfaceView or this cast throws.
        engine = (FreeCellSurfaceView) findViewById(R.id.game_surfaceview);
    }

    @Override
    public final void onDestroy() {
        // Each destroy overwrites the file; a write error is only printed, so that session's
        // counts are not saved.
        try (var output = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), gameName + ".dat")))) {
            output.writeObject(stats);
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
