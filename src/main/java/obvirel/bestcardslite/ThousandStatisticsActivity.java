/*
 * Displays game statistics from a ScoreHistory passed under "statistics_intent_data", or from a
 * new empty ScoreHistory when the extra is missing or null. It appends each entry as a numbered
 * line, then formats the played, won and win-percentage texts from the history's index and size
 * fields.
 */
package obvirel.bestcardslite;

import app.cards.ScoreHistory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

public class ThousandStatisticsActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ScoreHistory scores = null;
        if (intent != null && intent.hasExtra("statistics_intent_data"))
            scores = (ScoreHistory)intent.getSerializableExtra("statistics_intent_data");
        if (scores == null)
            scores = new ScoreHistory();
        setContentView(R.layout.thousand_statistics_activity_layout);
        TextView textView = findViewById(R.id.best_score_textView);
        int i = 0;
        // Numbering starts at 1, e.g. entries 250 and 180 append "\n1. 250\n2. 180".
        for (int item : (ArrayList<Integer>) scores.entries)
            textView.append("\n" + ++i + ". " + item);
        textView = findViewById(R.id.played_text);
        textView.setText(String.format(getResources().getString(R.string.played_games),scores.index));
        textView = findViewById(R.id.won_text1);
        textView.setText(String.format(getResources().getString(R.string.won_games),scores.size));
        textView = findViewById(R.id.won_text2);
        // Integer division truncates, and an index of zero gives 0 instead of dividing by zero;
        // e.g. size 2 with index 3 shows 66.
        textView.setText(String.format(getResources().getString(R.string.won_games_percent),(scores.index > 0) ? scores.size * 100 / scores.index : 0));
    }
}
