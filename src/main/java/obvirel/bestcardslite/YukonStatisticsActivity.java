/*
 * Shows per-mode statistics from a ThreePlayerScores passed under "statistics_intent_data", using
 * a new ThreePlayerScores when the extra is null. A RadioStatsListener, given this activity and 4,
 * handles radio changes, and the first selection comes from the stored cursor.
 */
package obvirel.bestcardslite;

import app.cards.ThreePlayerScores;
import app.cards.RadioStatsListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

public class YukonStatisticsActivity extends Activity {
    /**
     * Starts as statistics.cursor, the mode that was current when the screen opened.
     */
    public int selectedMode;
    public ThreePlayerScores statistics;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yukon_statistics_activity_layout);
        Intent intent = getIntent();
        // Without the extra, statistics stays null and the radio group is left unwired.
        if (intent != null && intent.hasExtra("statistics_intent_data")) {
            statistics = (ThreePlayerScores)intent.getSerializableExtra("statistics_intent_data");
            if (statistics == null)
                statistics = new ThreePlayerScores();
            RadioGroup rg = findViewById(R.id.modes_radioGroup);
            // Attaching the listener before rg.check means the initial check notifies it whenever
            // that check changes the selection.
            rg.setOnCheckedChangeListener(new RadioStatsListener(this,4));
            selectedMode = statistics.cursor;
            // Cursor 0 and 1 pick the first two buttons, and any other value picks the third.
            rg.check((selectedMode == 0) ? R.id.yukon_radioButton : ((selectedMode == 1) ?
                    R.id.rus_easy_radioButton : R.id.rus_hard_radioButton));
        }
    }
}
