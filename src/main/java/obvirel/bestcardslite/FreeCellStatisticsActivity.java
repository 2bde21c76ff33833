/*
 * Shows games played, games won and win percentage from the Position passed in
 * statistics_intent_data, or zeros when none arrives.
 */
package obvirel.bestcardslite;

import app.cards.Position;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class FreeCellStatisticsActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Position statistics = null;
        final var intent = getIntent();
        if (intent != null && intent.hasExtra("statistics_intent_data"))
            statistics = (Position) intent.getSerializableExtra("statistics_intent_data");
        // A missing extra gives an empty Position, so the texts show zero counts.
        if (statistics == null)
            statistics = new Position();
        // The percentage below uses integer division: 2 wins of 3 games shows 66, and no games
        // played shows 0.
        setContentView(R.layout.freecell_statistics_activity_layout);
        ((TextView) findViewById(R.id.played_text)).setText(String.format(getResources().getString(R.string.played_games), statistics.row));
        ((TextView) findViewById(R.id.won_text1)).setText(String.format(getResources().getString(R.string.won_games), statistics.col));
        ((TextView) findViewById(R.id.won_text2)).setText(String.format(getResources().getString(R.string.won_games_percent), statistics.row > 0 ? statistics.col * 100 / statistics.row : 0));
    }
}
