/*
 * Runs the Yukon game screen. onCreate loads settings, a mode index that defaults to 0, and a
 * ThreePlayerScores, makes that mode the statistics cursor, and hands settings to the game view.
 * Game events update per-mode counters in statistics at the index they carry. Help, settings and
 * statistics screens are launched with intents, and only the settings screen's result comes back,
 * replacing settings and being copied to the view.
 */
package obvirel.bestcardslite;

import app.cards.BaseGameActivity;
import app.cards.ThreePlayerScores;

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

/**
 * Saves settings and statistics to "yukon.dat" in the files directory in onDestroy, and reloads
 * them in onCreate.
 */
public class YukonActivity extends BaseGameActivity {
    /**
     * In this activity scores[m] counts new games and retries for mode m, bids[m] counts onGameWon
     * calls and tricks[m] holds the highest score passed to it.
     */
    public ThreePlayerScores statistics = null;

    @Override
    public final void layoutButtons() {
        // Runs only while buttonsUnsized is true, then clears it, so later calls do nothing.
        if (!buttonsUnsized)
            return;
        buttonsUnsized = false;
        Button button = findViewById(R.id.menu_button);
        sizeMenuButton(button);
        button = findViewById(R.id.undo_button);
        sizeWideButton(button);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // The right margin puts the undo button left of centre, e.g. engine width 1000 and button
        // width 150 give a margin of 500 - 100 = 400 px.
        lp.setMargins(0, 0, engine.getWidth() / 2 - button.getWidth() * 2 / 3, 0);
        TextView tw = findViewById(R.id.timeShower);
        // Timer and score text are four fifths of the menu button's layout height, e.g. 100 px
        // gives 80 px text.
        tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById(R.id.menu_button).getLayoutParams().height * 4 / 5);
        tw = findViewById(R.id.scoreShower);
        tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, findViewById(R.id.menu_button).getLayoutParams().height * 4 / 5);
        button = findViewById(R.id.newgame_button);
        sizeButton(button);
        lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // The bottom margin is the newgame height minus the menu height plus 20, e.g. 120 and 100
        // give 40 px.
        lp.setMargins(0, 0, 0, button.getHeight() - findViewById(R.id.menu_button).getHeight() + 20);
        button = findViewById(R.id.retry_button);
        sizeButton(button);
        lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
        lp.setMargins(0, 0, 0, 20);
        button = findViewById(R.id.settings_button);
        sizeButton(button);
        lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // The settings button sits one of its own heights plus 20 px above the bottom, while
        // retry, statistics and help use a plain 20 px.
        lp.setMargins(0, 0, 0, button.getHeight() + 20);
        button = findViewById(R.id.statistic_button);
        sizeButton(button);
        lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
        lp.setMargins(0, 0, 0, 20);
        button = findViewById(R.id.help_button);
        sizeButton(button);
        lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
        lp.setMargins(0, 0, 0, 20);
    }

    @Override
    public final void onNewGame(Object mode) {
        // mode must be an Integer within the bounds of scores, and it becomes the current mode.
        statistics.cursor = (Integer) mode;
        statistics.scores[statistics.cursor]++;
    }

    /**
     * A retry is counted in the same scores slot as a new game, and it also moves the cursor to
     * mode.
     */
    @Override
    public final void onRetry(Object mode) {
        statistics.cursor = (Integer)mode;
        statistics.scores[statistics.cursor]++;
    }

    @Override
    public final void onGameWon(Object mode, int score) {
        // The first event for a mode stores score, and later events keep the maximum. bids counts
        // events, e.g. 30 then 20 leaves tricks 30 and bids 2.
        statistics.cursor = (Integer)mode;
        if (statistics.bids[statistics.cursor] > 0)
            statistics.tricks[statistics.cursor] = Math.max(statistics.tricks[statistics.cursor],score);
        else
            statistics.tricks[statistics.cursor] = score;
        statistics.bids[statistics.cursor]++;
    }

    @Override
    public final void openHelp() {
        Intent intent = new Intent(getApplicationContext(), BaseHelpActivity.class);
        // The help screen receives the string resource id as an int extra and no text.
        intent.putExtra("help_intent_data", R.string.yukon_help);
        startActivity(intent);
    }

    @Override
    public final void openSettings() {
        Intent intent = new Intent(getApplicationContext(), YukonSettingsActivity.class);
        // The cast throws ClassCastException if settings holds anything other than an Integer.
        // Request code 1 is the one onActivityResult handles.
        intent.putExtra("settings_intent_data",(Integer)settings);
        startActivityForResult(intent, 1);
    }

    @Override
    public final void openStatistics() {
        Intent intent = new Intent(getApplicationContext(), YukonStatisticsActivity.class);
        intent.putExtra("statistics_intent_data",statistics);
        startActivity(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave settings as they were.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 1:
                // A missing extra yields mode 0. statistics.cursor is not changed here; it follows
                // the mode passed with the next game event.
                settings = data.getIntExtra("settings_intent_data", 0);
                // The view gets its own copy of the new mode, so the next deal or restore uses it.
                engine.setSettingsCopy(settings);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // gameName must be set before the file name is built from it.
        gameName = "yukon";
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            // Read order (settings, then statistics) must match the write order in onDestroy.
            fis = new FileInputStream(new File(this.getFilesDir(), gameName+".dat"));
            ois = new ObjectInputStream(fis);
            settings = ois.readObject();
            statistics = (ThreePlayerScores)ois.readObject();
        }
        catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            try {
                // Only the file stream is closed, and the file handle goes with it; ois is never
                // closed on its own.
                if (fis != null)
                    fis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With nothing stored, the game starts in mode 0 with fresh statistics.
        if (settings == null)
            settings = 0;
        if (statistics == null)
            statistics = new ThreePlayerScores();
        // Aligns the cursor with the current mode, so the statistics screen opens on it.
        statistics.cursor = (Integer)settings;
        setContentView(R.layout.yukon_activity_layout);
        // engine is found only after setContentView has inflated the layout that contains it.
        engine = findViewById(R.id.game_surfaceview);
        engine.setSettingsCopy(settings);
    }

    @Override
    public final void onDestroy() {
        ObjectOutputStream outputStream = null;
        try {
            // Each destroy overwrites the whole file with the current settings and statistics.
            outputStream = new ObjectOutputStream(new FileOutputStream(new File(this.getFilesDir(), gameName+".dat")));
            outputStream.writeObject(settings);
            outputStream.writeObject(statistics);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }
}
