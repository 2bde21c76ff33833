/*
 * Statistics screen that reads a SpiderStatistics object from "statistics_intent_data" and lets
 * the suits radio group pick which variant to show. The activity, with its public statistics and
 * mode fields, is handed to a RadioStatsListener. Without the extra, nothing is set up.
 */
package obvirel.bestcardslite;

import app.cards.RadioStatsListener;
import app.cards.SpiderStatistics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

public class SpiderStatisticsActivity extends Activity
{
	public SpiderStatistics statistics;
	public int mode;

    @Override
	public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.spider_statistics_activity_layout);

        // Get input data
		Intent intent = getIntent();
		if ((intent != null) && intent.hasExtra("statistics_intent_data"))
		{
			statistics = (SpiderStatistics) intent.getSerializableExtra("statistics_intent_data");
			if (statistics == null)
				statistics = new SpiderStatistics();

			// Set initial check and listener
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.suits_radioGroup);
			radioGroup.setOnCheckedChangeListener(new RadioStatsListener(this, 3));

			// Variant 1 checks the one-suit button, 2 checks the two-suit button, and any other
			// value checks the four-suit button.
			mode = statistics.variant;
			radioGroup.check((mode == 1) ? R.id.one_suit_radioButton : ((mode ==
					2) ? R.id.two_suits_radioButton : R.id.four_suits_radioButton));
        }
    }
}
