/*
 * Shows Spades statistics carried in an UndoStack extra: entries as a numbered score list, index
 * as games played, size as games won, and a win percentage. A missing or null extra falls back to
 * a new UndoStack. The percentage uses integer division and shows 0 when no games were played; for
 * example, 2 won of 3 played gives 66.
 */
package obvirel.bestcardslite;

import app.cards.UndoStack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

public class SpadesStatisticsActivity extends Activity
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        UndoStack statistics = null;

        // Get input data
		Intent intent = getIntent();
		if ((intent != null) && intent.hasExtra("statistics_intent_data"))
			statistics = (UndoStack) intent.getSerializableExtra("statistics_intent_data");
		if (statistics == null)
			statistics = new UndoStack();

		setContentView(R.layout.spades_statistics_activity_layout);

        // Display statistics
		TextView bestScore = (TextView) findViewById(R.id.best_score_textView);

        int counter = 0;
		// Each entry goes on its own line, numbered from 1; for example, entries [120, 150] append
		// "\n1. 120\n2. 150".
		for (Integer data : (ArrayList<Integer>) statistics.entries)
			bestScore.append("\n" + ++counter + ". " + data);

		// Display statistics
		((TextView) findViewById(R.id.played_text)).setText(String.format(getResources().getString(R.string
				.played_games), statistics.index));
		((TextView) findViewById(R.id.won_text1)).setText(String.format(getResources().getString(R.string
				.won_games), statistics.size));
		((TextView) findViewById(R.id.won_text2)).setText(String.format(getResources().getString(R.string
				.won_games_percent), (statistics.index > 0) ? (statistics.size * 100 / statistics.index) : 0));
	}
}
