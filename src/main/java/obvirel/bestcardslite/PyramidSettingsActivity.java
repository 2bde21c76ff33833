/*
 * Settings screen with two radio-button modes that hands the chosen mode back to the activity that
 * started it for a result. onCreate checks the button that matches the incoming
 * "settings_intent_data" integer. finish turns the checked button back into 0 or 1 under the same
 * key, with RESULT_OK.
 */
package obvirel.bestcardslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

public class PyramidSettingsActivity extends Activity
{
	@Override
	public final void finish()
	{
		// Return switches state
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.modes_radioGroup);
		int radioButtonId = radioGroup.getCheckedRadioButtonId();

		// The six button gives 0; any other state, including no selection (-1), gives 1.
		int value = (radioButtonId == R.id.six_radioButton) ? 0 : 1;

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

		setContentView(R.layout.pyramid_settings_activity_layout);
		
		// Get input data
		Intent intent = getIntent();
		if ((intent != null) && intent.hasExtra("settings_intent_data"))
		{
			// Get switches state
			Integer value = (Integer) getIntent().getSerializableExtra("settings_intent_data");
			// A null extra falls back to 2, which, like any non-zero value, checks the seven
			// button.
			if (value == null)
				value = 2;
			
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.modes_radioGroup);
			if (value == 0)
				radioGroup.check(R.id.six_radioButton);
			else
				radioGroup.check(R.id.seven_radioButton);
		}
	}
}
