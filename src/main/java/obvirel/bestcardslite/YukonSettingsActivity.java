/*
 * Lets the player pick one of three game modes with a radio group. onCreate checks the button for
 * the mode passed in the intent, and finish always returns the checked mode as an int under
 * "settings_intent_data" with RESULT_OK.
 */
package obvirel.bestcardslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

public class YukonSettingsActivity extends Activity {
	@Override
	public final void finish() {
		int mode;
		int checkedId = ((RadioGroup)findViewById(R.id.modes_radioGroup)).getCheckedRadioButtonId();
		// Any id other than the first two buttons maps to mode 2, including -1 when nothing is
		// checked.
		mode = (checkedId == R.id.yukon_radioButton) ? 0 : ((checkedId == R.id.rus_easy_radioButton) ? 1 : 2);
		Intent intent = new Intent();
		intent.putExtra("settings_intent_data", mode);
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yukon_settings_activity_layout);
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("settings_intent_data")) {
			Integer modeIndex = (Integer)getIntent().getSerializableExtra("settings_intent_data");
			// A null extra selects the third button, and so does any value other than 0 or 1.
			if (modeIndex == null)
				modeIndex = 2;
			((RadioGroup)findViewById(R.id.modes_radioGroup)).check((modeIndex == 0) ? R.id.yukon_radioButton : ((modeIndex == 1) ? R.id.rus_easy_radioButton : R.id.rus_hard_radioButton));
		}
	}
}
