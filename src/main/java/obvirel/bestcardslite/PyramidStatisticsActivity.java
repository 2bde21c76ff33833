/*
 * Statistics screen that reads a TwoPlayerScores object from "statistics_intent_data" and lets a
 * radio group pick which mode's figures to show. The activity, with its public statistics and mode
 * fields, is handed to a RadioStatsListener. Without the extra, nothing is set up and both fields
 * keep their defaults.
 */
package obvirel.bestcardslite;

import app.cards.RadioStatsListener;
import app.cards.TwoPlayerScores;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

public class PyramidStatisticsActivity extends Activity
{
	public TwoPlayerScores statistics;
    public int mode;

    @Override
	public final void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pyramid_statistics_activity_layout);

        // Get input data
		Intent intent = getIntent();
		if ((intent != null) && intent.hasExtra("statistics_intent_data"))
		{
			statistics = (TwoPlayerScores) intent.getSerializableExtra("statistics_intent_data");
			if (statistics == null)
				statistics = new TwoPlayerScores();

            // Set initial check and listener
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.modes_radioGroup);
            // The listener is attached before the check below, so that call reaches it when the
            // selection changes; cursor 0 picks the six button and any other value picks the seven
            // one.
            radioGroup.setOnCheckedChangeListener(new RadioStatsListener(this, 2));

            mode = statistics.cursor;
            radioGroup.check((mode == 0) ? R.id.six_radioButton : R.id.seven_radioButton);
		}
    }
}
