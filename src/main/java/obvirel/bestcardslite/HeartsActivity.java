/*
 * Game screen that keeps two persisted objects in hearts.dat: a settings list of Boolean flags and
 * a BidHistory of statistics. onCreate reads both, falling back to defaults, and gives the
 * settings to the engine. The settings screen returns an edited list through onActivityResult,
 * which replaces the stored one and passes it on. onDestroy writes both back in the order they
 * were read, and the game callbacks count started games and wins and keep a short sorted list of
 * scores.
 */
package obvirel.bestcardslite;

import app.cards.BaseGameActivity;
import app.cards.BidHistory;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class HeartsActivity extends BaseGameActivity {

    /**
     * cursor counts started games, count counts wins and moves holds up to five scores in
     * ascending order; onCreate sets it non-null.
     */
    public BidHistory stats = null;

    @Override
    public final void layoutButtons() {
        // Sizing runs only while buttonsUnsized is set; clearing it makes repeat calls return at
        // once.
        if (!buttonsUnsized) return;
        buttonsUnsized = false;
        final var menuButton = (Button) findViewById(R.id.menu_button);
        sizeMenuButton(menuButton);
        var button = (Button) findViewById(R.id.newgame_button);
        sizeButton(button);
        var layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, button.getHeight() - menuButton.getHeight() + 20);

        button = (Button) findViewById(R.id.settings_button);
        sizeButton(button);
        layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, button.getHeight() + 20);

        button = (Button) findViewById(R.id.statistic_button);
        sizeButton(button);
        layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 20);

        button = (Button) findViewById(R.id.help_button);
        sizeButton(button);
        layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 20);
    }

    @Override
    public final void onNewGame(Object settings) {
        ++stats.cursor;
    }

    @Override
    public final void onGameWon(Object settings, int score) {
        // Each new score is added, the list is sorted ascending, and then index 5 is dropped. For
        // example, [3,5,7,9,11] plus 4 becomes [3,4,5,7,9] and 11 is gone.
        ++stats.count;
        stats.moves.add(score);
        Collections.sort(stats.moves);
        // With at most five stored before the add, trimming index 5 keeps the five lowest scores.
        if (stats.moves.size() > 5)
            stats.moves.remove(5);
    }

    @Override
    public final void openHelp() {
        final var intent = new Intent(getApplicationContext(), BaseHelpActivity.class);
        intent.putExtra("help_intent_data", R.string.hearts_help);
        startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void openSettings() {
        final var intent = new Intent(getApplicationContext(), HeartsSettingsActivity.class);
        // The cast fails if settings holds anything other than an ArrayList.
        intent.putExtra("settings_intent_data", (ArrayList<Boolean>) settings);
        // Request code 1 is what onActivityResult checks to accept the edited settings.
        startActivityForResult(intent, 1);
    }

    @Override
    public final void openStatistics() {
        final var intent = new Intent(getApplicationContext(), HeartsStatisticsActivity.class);
        intent.putExtra("statistics_intent_data", stats);
        startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a cancelled result, leave the current settings untouched.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                settings = (ArrayList<Boolean>) data.getSerializableExtra("settings_intent_data");
                // The engine is handed the new list right away.
                engine.setSettingsCopy(settings);
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameName = "hearts";
        // Settings are read before stats, the order onDestroy writes them; if the second read
        // fails, the first value is kept and only stats falls back.
        try (var input = new ObjectInputStream(new FileInputStream(new File(getFilesDir(), gameName + ".dat")))) {
            settings = input.readObject();
            stats = (BidHistory) input.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The default settings are two false flags.
        if (settings == null) {
            final var defaults = new ArrayList<Boolean>();
            defaults.add(false);
            defaults.add(false);
            settings = defaults;
        }
        if (stats == null)
            stats = new BidHistory();
        setContentView(R.layout.hearts_activity_layout);
        engine = (HeartsSurfaceView) findViewById(R.id.game_surfaceview);
        // The engine gets the loaded or default settings right after the layout is inflated.
        engine.setSettingsCopy(settings);
    }

    @Override
    public final void onDestroy() {
        // A write error is only printed, and the values are not saved.
        try (var output = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), gameName + ".dat")))) {
            output.writeObject(settings);
            output.writeObject(stats);
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
