/*
 * Shows a screen of fifteen checkboxes and five spinners holding game rules, fills it from a list
 * of twenty integers passed in the starting intent under "settings_intent_data", and on finish
 * packs the widget states back into a twenty-integer list returned under the same key. Each list
 * position is tied to one widget: checkboxes store 1 or 0 and spinners store their selected item
 * position. restoreSettings and finish must therefore keep the same index order. onCreate gives
 * every spinner its adapter before restoring, so setSelection has items to choose from.
 */
package obvirel.bestcardslite;

import app.cards.SettingsOrderListener;
import app.cards.SpinnerToggleListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

public class ThousandSettingsActivity extends Activity {
	public static final int DEFAULT_INDEX = 0;

	/**
	 * Reads indices 0, 2-5, 7-11, 13, 15 and 17-19 into checkboxes, each checked when its value is
	 * above zero, and indices 1, 6, 12, 14 and 16 into spinner positions. A null list leaves the
	 * layout defaults untouched, and a list shorter than twenty entries makes get throw
	 * IndexOutOfBoundsException.
	 */
	public final void restoreSettings(ArrayList<Integer> settings) {
		if (settings == null)
			return;
		CheckBox c = findViewById(R.id.checkBox);
		c.setChecked(settings.get(0) > 0);
		Spinner s = findViewById(R.id.spinner);
		// The spinner's enabled state follows its checkbox, e.g. settings.get(0) == 0 leaves the
		// first spinner disabled but still showing its stored position.
		s.setEnabled(settings.get(0) > 0);
		s.setSelection(settings.get(1));
		// Because the listener is attached after setChecked, restoring does not trigger it. Later
		// toggles of checkBox reach SpinnerToggleListener with the first spinner and index 0;
		// without a restored list this checkbox gets no listener at all.
		c.setOnCheckedChangeListener(new SpinnerToggleListener(s,0));
		c = findViewById(R.id.checkBox2);
		c.setChecked(settings.get(2) > 0);
		c = findViewById(R.id.checkBox3);
		c.setChecked(settings.get(3) > 0);
		c = findViewById(R.id.checkBox4);
		c.setChecked(settings.get(4) > 0);
		c = findViewById(R.id.checkBox5);
		c.setChecked(settings.get(5) > 0);
		s = findViewById(R.id.spinner2);
		// spinner2 is paired with checkBox5 (index 5) in the same way, and its listener is given
		// index 1.
		s.setEnabled(settings.get(5) > 0);
		s.setSelection(settings.get(6));
		c.setOnCheckedChangeListener(new SpinnerToggleListener(s,1));
		c = findViewById(R.id.checkBox6);
		c.setChecked(settings.get(7) > 0);
		c = findViewById(R.id.checkBox7);
		c.setChecked(settings.get(8) > 0);
		c = findViewById(R.id.checkBox8);
		c.setChecked(settings.get(9) > 0);
		c = findViewById(R.id.checkBox9);
		c.setChecked(settings.get(10) > 0);
		c = findViewById(R.id.checkBox10);
		c.setChecked(settings.get(11) > 0);
		s = findViewById(R.id.spinner3);
		// spinner3, spinner4 and spinner5 are never enabled or disabled here; only their selection
		// is restored.
		s.setSelection(settings.get(12));
		c = findViewById(R.id.checkBox11);
		c.setChecked(settings.get(13) > 0);
		s = findViewById(R.id.spinner4);
		s.setSelection(settings.get(14));
		c = findViewById(R.id.checkBox12);
		c.setChecked(settings.get(15) > 0);
		s = findViewById(R.id.spinner5);
		s.setSelection(settings.get(16));
		c = findViewById(R.id.checkBox13);
		c.setChecked(settings.get(17) > 0);
		c = findViewById(R.id.checkBox14);
		c.setChecked(settings.get(18) > 0);
		c = findViewById(R.id.checkBox15);
		c.setChecked(settings.get(19) > 0);
	}

	/**
	 * Writes the result in exactly the order restoreSettings reads it, adding twenty entries to
	 * match the initial capacity. Since this overrides finish, any close that goes through finish,
	 * including the default back handling, returns RESULT_OK with the current choices.
	 */
	@Override
	public final void finish() {
		ArrayList<Integer> result = new ArrayList<>(20);
		result.add((((CheckBox)findViewById(R.id.checkBox)).isChecked()) ? 1 : 0);
		result.add(((Spinner)findViewById(R.id.spinner)).getSelectedItemPosition());
		result.add((((CheckBox)findViewById(R.id.checkBox2)).isChecked()) ? 1 : 0);
		result.add((((CheckBox)findViewById(R.id.checkBox3)).isChecked()) ? 1 : 0);
		result.add((((CheckBox)findViewById(R.id.checkBox4)).isChecked()) ? 1 : 0);
		result.add((((CheckBox)findViewById(R.id.checkBox5)).isChecked()) ? 1 : 0);
		result.add(((Spinner)findViewById(R.id.spinner2)).getSelectedItemPosition());
		result.add((((CheckBox)findViewById(R.id.checkBox6)).isChecked()) ? 1 : 0);
		result.add((((CheckBox)findViewById(R.id.checkBox7)).isChecked()) ? 1 : 0);
		result.add((((CheckBox)findViewById(R.id.checkBox8)).isChecked()) ? 1 : 0);
		result.add((((CheckBox)findViewById(R.id.checkBox9)).isChecked()) ? 1 : 0);
		result.add((((CheckBox)findViewById(R.id.checkBox10)).isChecked()) ? 1 : 0);
		result.add(((Spinner)findViewById(R.id.spinner3)).getSelectedItemPosition());
		result.add((((CheckBox)findViewById(R.id.checkBox11)).isChecked()) ? 1 : 0);
		result.add(((Spinner)findViewById(R.id.spinner4)).getSelectedItemPosition());
		result.add((((CheckBox)findViewById(R.id.checkBox12)).isChecked()) ? 1 : 0);
		result.add(((Spinner)findViewById(R.id.spinner5)).getSelectedItemPosition());
		result.add((((CheckBox)findViewById(R.id.checkBox13)).isChecked()) ? 1 : 0);
		result.add((((CheckBox)findViewById(R.id.checkBox14)).isChecked()) ? 1 : 0);
		result.add((((CheckBox)findViewById(R.id.checkBox15)).isChecked()) ? 1 : 0);
		Intent intent = new Intent();
		// ArrayList is Serializable, so the list travels as a Serializable extra, the same form
		// onCreate reads back with getSerializableExtra.
		intent.putExtra("settings_intent_data", result);
		setResult(RESULT_OK, intent);
		// setResult has to run before super.finish for the caller to receive the list.
		super.finish();
    }

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thousand_settings_activity_layout);
        // This spinner has two entries, so its stored position is 0 or 1; spinner2, spinner4 and
        // spinner5 have three entries and spinner3 has two.
        Spinner spinner = findViewById(R.id.spinner);
        String[] content = {this.getString(R.string.inPrikupLess4Points),
			this.getString(R.string.inPrikupLess5Points)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,content);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner = findViewById(R.id.spinner2);
        content = new String[]{this.getString(R.string.inHandsLess13Points), this.getString(R.string.inHandsLess14Points),
				this.getString(R.string.inHandsLess15Points)};
        adapter =  new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, content);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
		spinner = findViewById(R.id.spinner3);
		content = new String[]{this.getString(R.string.enemyGetForPaintHalf),
				this.getString(R.string.enemyGetForPaint60)};
		adapter =  new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, content);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner = findViewById(R.id.spinner4);
		content = new String[]{this.getString(R.string.ifOnBarrelWhoCanPaintHeNot),
				this.getString(R.string.ifOnBarrelWhoCanPaintNoOne),
				this.getString(R.string.ifOnBarrelWhoCanPaintEveryBody)};
		adapter =  new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, content);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner = findViewById(R.id.spinner5);
		content = new String[]{this.getString(R.string._3_boltsPenaltyInSuccession),
				this.getString(R.string._3_boltsPenaltyDuringGame),
				this.getString(R.string._3_boltsPenaltyNot)};
		adapter =  new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, content);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		Intent intent = getIntent();
		// Without the extra the screen keeps layout defaults and neither checkbox gets a
		// SpinnerToggleListener.
		if (intent != null && intent.hasExtra("settings_intent_data"))
			restoreSettings((ArrayList<Integer>)getIntent().getSerializableExtra("settings_intent_data"));
		// Clicks on the defaults text are handled by SettingsOrderListener, which receives this
		// activity.
		findViewById(R.id.thousand_settings_defaults_textview).setOnClickListener(new SettingsOrderListener(this));
	}
}
