package app.cards;

import android.widget.CompoundButton;
import android.widget.Spinner;

/**
 * Uniform interaction listener for combo boxes.
 */
public final class SpinnerToggleListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Selection status handler for a spinner view.
     */
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { spinner.setEnabled(isChecked); }

    public SpinnerToggleListener(Spinner spinner, int mode) {
        this.mode = mode;
        this.spinner = spinner;
    }

    /**
     * Its enabled flag follows the button's check state: checking enables the spinner, unchecking
     * disables it.
     */
    public final Spinner spinner;
    public final int mode;
}
