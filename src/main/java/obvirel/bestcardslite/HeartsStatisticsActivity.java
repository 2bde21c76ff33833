/*
 * Displays Hearts statistics from a BidHistory extra, or from a fresh BidHistory when the extra is
 * absent or null. Its moves list becomes a numbered score list, cursor is shown as games played,
 * count as games won, and the win percentage uses integer division and is 0 when cursor is 0 (3
 * won of 7 played gives 300/7 = 42).
 */
package obvirel.bestcardslite;

import app.cards.BidHistory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

public class HeartsStatisticsActivity extends Activity {
	@SuppressWarnings("unchecked")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		BidHistory stats = null;
		
		if (intent != null && intent.hasExtra("statistics_intent_data"))
			stats = (BidHistory)intent.getSerializableExtra("statistics_intent_data");
			
		if (stats == null) stats = new BidHistory();

		setContentView(R.layout.hearts_statistics_activity_layout);
		// The counter numbers the scores from 1; each one is appended on a new line after the
		// layout's own text, as in "1. 120".
		int i = 0;
		TextView scores = (TextView)findViewById(R.id.best_score_textView);
		for (int score : (ArrayList<Integer>)stats.moves) scores.append("\n" + (++i) + ". " + score);

		((TextView)findViewById (R.id.played_text)).setText(String.format(getResources().getString(R.string.played_games), 
																stats.cursor));
		((TextView)findViewById(R.id.won_text1)).setText(String.format(getResources().getString(R.string.won_games),
																stats.count));
		((TextView)findViewById(R.id.won_text2)).setText(String.format(getResources().getString(R.string.won_games_percent),
																stats.cursor > 0 ? stats.count*100/stats.cursor : 0));
	}
}
