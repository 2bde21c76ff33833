/*
 * On click, copies the first 20 entries of ThousandActivity.defaultSettings, boxed as Integers
 * into a raw ArrayList, and passes them to the settings activity's restoreSettings;
 * defaultSettings needs at least 20 entries or the loop throws ArrayIndexOutOfBoundsException.
 */
package app.cards;

import android.view.View;

import java.util.ArrayList;

import obvirel.bestcardslite.ThousandActivity;
import obvirel.bestcardslite.ThousandSettingsActivity;

public final class SettingsOrderListener implements View.OnClickListener {
    /**
     * Hands the first 20 default settings to the settings activity.
     */
    @Override
    public void onClick(View v) {
        int[] defaults = ThousandActivity.defaultSettings;
        ArrayList settings = new ArrayList(20);
        for (int i = 0; i < 20; i++)
            settings.add(defaults[i]);
        activity.restoreSettings(settings);
    }

    public final ThousandSettingsActivity activity;

    public SettingsOrderListener(ThousandSettingsActivity activity) {
        this.activity = activity;
    }
}
