/*
 * Shows two Hearts rule checkboxes filled from a Boolean list passed as an extra, and returns the
 * same kind of list as the activity result when the screen closes. Index 0 is the shoot-the-sun
 * option and index 1 the jack-of-diamonds option, in both directions.
 */
package obvirel.bestcardslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import java.util.ArrayList;

public class HeartsSettingsActivity extends Activity {
	@SuppressWarnings("unchecked")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hearts_settings_activity_layout);
		Intent intent = getIntent();
		
		// Without the extra, both checkboxes keep the state set in the layout.
		if (intent != null && intent.hasExtra("settings_intent_data")) {
			ArrayList<Boolean> settings = (ArrayList<Boolean>)getIntent().getSerializableExtra("settings_intent_data");
			((CheckBox)findViewById(R.id.shoot_the_sun_checkBox)).setChecked(settings.get(0));
			((CheckBox)findViewById(R.id.jack_of_diamonds_checkBox)).setChecked(settings.get(1));
		}
	}	
	
	@Override
	public final void finish() {
		ArrayList<Boolean> settings = new ArrayList<Boolean>(2);
		settings.add(((CheckBox)findViewById(R.id.shoot_the_sun_checkBox)).isChecked());
		settings.add(((CheckBox)findViewById(R.id.jack_of_diamonds_checkBox)).isChecked());
		
		// The result is built in finish, so any close that goes through finish returns the current
		// checkbox states with RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("settings_intent_data", settings);
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
