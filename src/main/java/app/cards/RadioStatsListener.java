/*
 * Reacts to a radio-button change on a settings or statistics screen, with the branch chosen by
 * mode. For mode 0 it only toggles a checkbox; for the other modes it maps the checked button to
 * an index, stores it on the activity, then fills the played, won, win-percent and best-score
 * texts from that activity's statistics arrays at that index. The activity given to the
 * constructor must be of the type the mode's branch casts to, or the cast throws.
 */
package app.cards;

import android.app.Activity;
import android.widget.RadioGroup;
import android.widget.TextView;

import obvirel.bestcardslite.KlondikeSettingsActivity;
import obvirel.bestcardslite.KlondikeStatisticsActivity;
import obvirel.bestcardslite.PyramidStatisticsActivity;
import obvirel.bestcardslite.R;
import obvirel.bestcardslite.SpiderStatisticsActivity;
import obvirel.bestcardslite.YukonStatisticsActivity;

public final class RadioStatsListener implements RadioGroup.OnCheckedChangeListener {
    public final Activity activity;
    public final int mode;

    public RadioStatsListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each branch returns or ends the switch, so branches never run into one another.
        switch (mode) {
            // Any mode other than 0 to 3 comes here. The scores array feeds the played text, bids
            // the won texts and tricks the best score; any id other than the first two buttons
            // picks index 2.
            default: {
                var activity = (YukonStatisticsActivity) this.activity;
                activity.selectedMode = (checkedId == R.id.yukon_radioButton) ? 0 :
                        (checkedId == R.id.rus_easy_radioButton) ? 1 : 2;
                ((TextView) activity.findViewById(R.id.played_text)).setText(String.format(activity.getResources().getString(R.string.played_games), activity.statistics.scores[activity.selectedMode]));
                ((TextView) activity.findViewById(R.id.won_text1)).setText(String.format(activity.getResources().getString(R.string.won_games), activity.statistics.bids[activity.selectedMode]));
                ((TextView) activity.findViewById(R.id.won_text2)).setText(String.format(activity.getResources().getString(R.string.won_games_percent), (activity.statistics.scores[activity.selectedMode] > 0) ? (activity.statistics.bids[activity.selectedMode] * 100 / activity.statistics.scores[activity.selectedMode]) : 0));
                // The win percentage just set uses integer division, so 3 wins of 7 games shows
                // 42, and no games played shows 0 instead of dividing by zero.
                final var bestScoreTextView = ((TextView) activity.findViewById(R.id.best_score_textView));
                // The number is appended only when a best score above zero exists; otherwise the
                // bare label shows.
                bestScoreTextView.setText(activity.statistics.tricks[activity.selectedMode] > 0 ? activity.getResources().getString(R.string.best_score) + " " + activity.statistics.tricks[activity.selectedMode] : activity.getResources().getString(R.string.best_score));
                return;
            }
            // Mode 0 serves the settings screen: the save-score checkbox is usable only while the
            // Vegas button is checked.
            case 0: {
                ((KlondikeSettingsActivity)activity).findViewById(R.id.save_score_checkBox).setEnabled(checkedId == R.id.vegas_radioButton);
                return;
            }
            case 1: {
                var activity = (KlondikeStatisticsActivity) this.activity;
                // Four buttons map to indexes 0 to 3; any other checked id counts as index 3.
                activity.mode = (checkedId == R.id.no_score_radioButton) ? 0 :
                        (checkedId == R.id.classic_no_time_radioButton) ? 1 :
                                (checkedId == R.id.classic_radioButton) ? 2 : 3;
                ((TextView) activity.findViewById(R.id.played_text)).setText(String.format(activity.getResources().getString(R.string.played_games), activity.statistics.played[activity.mode]));
                ((TextView) activity.findViewById(R.id.won_text1)).setText(String.format(activity.getResources().getString(R.string.won_games), activity.statistics.won[activity.mode]));
                ((TextView) activity.findViewById(R.id.won_text2)).setText(String.format(activity.getResources().getString(R.string.won_games_percent), (activity.statistics.played[activity.mode] > 0) ? (activity.statistics.won[activity.mode] * 100 / activity.statistics.played[activity.mode]) : 0));
                final var bestScoreTextView = (TextView) activity.findViewById(R.id.best_score_textView);
                // Index 0 shows a label saying the best score does not count; other indexes show
                // the plain label, and the number is added below only after at least one win.
                bestScoreTextView.setText((activity.mode > 0) ? R.string.best_score : R.string.best_score_not_counts);
                if (activity.mode > 0 && activity.statistics.won[activity.mode] > 0)
                    bestScoreTextView.setText(activity.getResources().getString(R.string.best_score) + " " + activity.statistics.bestScore[activity.mode]);
                return;
            }
            case 2: {
                var activity = (PyramidStatisticsActivity) this.activity;
                // Only the six button selects index 0; every other id selects 1.
                activity.mode = (checkedId == R.id.six_radioButton) ? 0 : 1;
                ((TextView) activity.findViewById(R.id.played_text)).setText(String.format(activity.getResources().getString(R.string.played_games), activity.statistics.scores[activity.mode]));
                ((TextView) activity.findViewById(R.id.won_text1)).setText(String.format(activity.getResources().getString(R.string.won_games), activity.statistics.bids[activity.mode]));
                ((TextView) activity.findViewById(R.id.won_text2)).setText(String.format(activity.getResources().getString(R.string.won_games_percent), (activity.statistics.scores[activity.mode] > 0) ? (activity.statistics.bids[activity.mode] * 100 / activity.statistics.scores[activity.mode]) : 0));
                ((TextView) activity.findViewById(R.id.best_score_textView)).setText(activity.statistics.tricks[activity.mode] > 0 ? activity.getResources().getString(R.string.best_score) + " " + activity.statistics.tricks[activity.mode] : activity.getResources().getString(R.string.best_score));
                return;
            }
            case 3: {
                var activity = (SpiderStatisticsActivity) this.activity;
                // Suit counts 1, 2 and 4 become array indexes through mode / 2, giving 0, 1 and 2;
                // any other id counts as four suits.
                activity.mode = (checkedId == R.id.one_suit_radioButton) ? 1 : ((checkedId == R.id.two_suits_radioButton) ? 2 : 4);
                ((TextView) activity.findViewById(R.id.played_text)).setText(String.format(activity.getResources().getString(R.string.played_games), activity.statistics.played[activity.mode / 2]));
                ((TextView) activity.findViewById(R.id.won_text1)).setText(String.format(activity.getResources().getString(R.string.won_games), activity.statistics.won[activity.mode / 2]));
                ((TextView) activity.findViewById(R.id.won_text2)).setText(String.format(activity.getResources().getString(R.string.won_games_percent), (activity.statistics.played[activity.mode / 2] > 0) ? (activity.statistics.won[activity.mode / 2] * 100 / activity.statistics.played[activity.mode / 2]) : 0));
                ((TextView) activity.findViewById(R.id.best_score_textView)).setText(activity.statistics.bestScore[activity.mode / 2] > 0 ? activity.getResources().getString(R.string.best_score) + " " + activity.statistics.bestScore[activity.mode / 2] : activity.getResources().getString(R.string.best_score));
            }
        }
    }
}
