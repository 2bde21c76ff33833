/*
 * Edits Klondike settings as a four-item Integer list: index 0 is cards per deal (1 or 3), index 1
 * the scoring mode (0 none, 1 classic, 2 Vegas), index 2 the save-score flag and index 3 the
 * count-time flag. The incoming list fills the controls, and finish rebuilds the list from them
 * and returns it as the result.
 */
package obvirel.bestcardslite;

import app.cards.RadioStatsListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class KlondikeSettingsActivity extends Activity {
	@SuppressWarnings("unchecked")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.klondike_settings_activity);
		Intent intent = getIntent();
		
		if (intent != null && intent.hasExtra("settings_intent_data")) {
			ArrayList<Integer> settings = (ArrayList<Integer>)intent.getSerializableExtra("settings_intent_data");
			if (settings == null) settings = new ArrayList<Integer>();
			
			((RadioGroup)findViewById(R.id.deals_radioGroup)).check(settings.get(0) == 1 ? 
					R.id.deal_1_card_radioButton : R.id.deal_3_cards_radioButton);
			((CheckBox)findViewById(R.id.count_time_checkBox)).setChecked(settings.get(3) > 0);
			RadioGroup rg = ((RadioGroup)findViewById(R.id.count_radioGroup));
			
			// The listener is attached before check, so the starting selection also reaches it.
			rg.setOnCheckedChangeListener(new RadioStatsListener(this, 0));
					
			rg.check(settings.get(1) == 0 ? R.id.no_count_radioButton : settings.get(1) == 1 ? 
					R.id.classic_radioButton : R.id.vegas_radioButton);
			((CheckBox)findViewById(R.id.save_score_checkBox)).setChecked(settings.get(2) > 0);
		}
	}
		
	@Override
	public final void finish() {
		ArrayList<Integer> settings = new ArrayList<Integer>(4);
		// Any deal button other than the one-card button stores 3, and any count button other than
		// none or classic stores 2, which KlondikeActivity maps to variant 3.
		settings.add(((RadioGroup)findViewById(R.id.deals_radioGroup)).getCheckedRadioButtonId() == R.id.deal_1_card_radioButton ? 1 : 3);
		settings.add(((RadioGroup)findViewById(R.id.count_radioGroup)).getCheckedRadioButtonId() == R.id.no_count_radioButton ? 0 :
			  ((RadioGroup)findViewById(R.id.count_radioGroup)).getCheckedRadioButtonId() == R.id.classic_radioButton ? 1 : 2);
		settings.add(((CheckBox)findViewById(R.id.save_score_checkBox)).isChecked() ? 1 : 0);
		settings.add(((CheckBox)findViewById(R.id.count_time_checkBox)).isChecked() ? 1 : 0);

		// The result is built in finish, so every close that goes through finish returns RESULT_OK
		// with the current control states.
		Intent intent = new Intent();
		intent.putExtra("settings_intent_data", settings);	
		setResult(RESULT_OK, intent);		
		
		super.finish();
	}	
}
