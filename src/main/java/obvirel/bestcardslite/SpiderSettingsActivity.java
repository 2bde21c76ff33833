/*
 * Suit-count settings screen. onCreate checks the radio button that matches the incoming
 * "settings_intent_data" value. finish returns the checked count (1, 2 or 4) under the same key,
 * with RESULT_OK, to the activity that started it for a result.
 */
package obvirel.bestcardslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

public class SpiderSettingsActivity extends Activity
{
	@Override
	public final void finish()
	{
		// Get data
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.suits_radioGroup);
		int radioButtonId = radioGroup.getCheckedRadioButtonId();

		// Number of suits
		int value;
		// The four-suit button and no selection (-1) both fall through to 4.
		if (radioButtonId == R.id.one_suit_radioButton)
			value = 1;
		else if (radioButtonId == R.id.two_suits_radioButton)
			value = 2;
		else
			value = 4;

		// Return data to calling activity
		Intent resultIntent = new Intent();
		resultIntent.putExtra("settings_intent_data", value);
		setResult(Activity.RESULT_OK, resultIntent);

		super.finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.spider_settings_activity_layout);
		
		// Get input data
		Intent intent = getIntent();
		if ((intent != null) && intent.hasExtra("settings_intent_data"))
		{
			// Get switches state
			Integer value = (Integer) getIntent().getSerializableExtra("settings_intent_data");
			// A null extra is treated as 2 suits; any value other than 1 or 2 checks the four-suit
			// button.
			if (value == null)
				value = 2;
			
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.suits_radioGroup);
			if (value == 1)
				radioGroup.check(R.id.one_suit_radioButton);
			else if (value == 2)
				radioGroup.check(R.id.two_suits_radioButton);
			else
				radioGroup.check(R.id.four_suits_radioButton);
		}
	}
}
