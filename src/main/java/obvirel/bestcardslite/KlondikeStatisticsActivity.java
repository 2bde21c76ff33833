/*
 * Shows Klondike statistics for one scoring variant at a time, starting from the variant stored in
 * the KlondikeStatistics passed as an extra. A RadioStatsListener in mode 1 handles changes of the
 * selected variant.
 */
package obvirel.bestcardslite;

import app.cards.KlondikeStatistics;
import app.cards.RadioStatsListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

public class KlondikeStatisticsActivity extends Activity {
	public KlondikeStatistics statistics;
	public int mode;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.klondike_statistics_activity);
		Intent intent = getIntent();
		
		if (intent != null && intent.hasExtra("statistics_intent_data")) {
			statistics = (KlondikeStatistics)intent.getSerializableExtra("statistics_intent_data");
			if (statistics == null) statistics = new KlondikeStatistics();
			
			RadioGroup rg = ((RadioGroup)findViewById(R.id.count_radioGroup));			
			// Attaching the listener before check lets the starting selection reach it. Mode 0
			// selects no score, 1 classic without time, 2 classic, and any other value Vegas.
			rg.setOnCheckedChangeListener(new RadioStatsListener(this, 1));
			mode = statistics.variant;
			rg.check(mode == 0 ? R.id.no_score_radioButton : 
					 mode == 1 ? R.id.classic_no_time_radioButton : 
					 mode == 2 ? R.id.classic_radioButton : R.id.vegas_radioButton);
		}
	}
}
