/*
 * Keeps one integer score and tells a TextView label about changes by posting ColorUpdater,
 * UiUpdater and VisibilityTask runnables to the given handler, rather than touching the label
 * directly. A mode fixed at construction picks the codes passed to those runnables and a few
 * scoring rules. Mode 0 resets to 100 and pays 50 for bonus reasons 2 and 3. The other modes reset
 * to 0 and pay 125 or 250 for reasons 0 and 1, and modes other than 0 and 1 take 50 extra on
 * subtract. timerOrText holds either the flash Timer or, for the two-argument constructor, a
 * String.
 */
package app.cards;

import android.os.Handler;
import android.widget.TextView;

import java.util.Timer;

/**
 * Score tracker for all card games.
 */
public final class ScoreCounter {

    /**
     * Highlights the label and starts the timer that ends the highlight.
     */
    public final void flashGreen() {
        // Any earlier timer is cancelled first, so only the newest GameTimerTask stays scheduled.
        // That task runs 250 ms later, with code 1, 2 or 4 by mode. Each new Timer starts its own
        // background thread.
        switch (mode) {
            case 0:
                if (timerOrText != null) {
                    ((Timer) timerOrText).cancel();
                    ((Timer) timerOrText).purge();
                    timerOrText = null;
                }
                // Opaque green in ARGB form.
                setColor(0xff00ff00);
                timerOrText = new Timer("pyramidBonusTimer");
                ((Timer) timerOrText).schedule(new GameTimerTask(ScoreCounter.this, 1), 250);
                break;
            case 1:
                if (timerOrText != null) {
                    ((Timer) timerOrText).cancel();
                    ((Timer) timerOrText).purge();
                    timerOrText = null;
                }
                setColor(0xff00ff00);
                timerOrText = new Timer("pyramidScoreTimer");
                ((Timer) timerOrText).schedule(new GameTimerTask(ScoreCounter.this, 2), 250);
                break;
            // The instanceof test is needed here because a two-argument counter holds a String in
            // timerOrText, and a cast of it to Timer would throw ClassCastException.
            default:
                // A counter made by the two-argument constructor keeps its label text here.
                if (timerOrText instanceof Timer) {
                    ((Timer) timerOrText).cancel();
                    ((Timer) timerOrText).purge();
                    timerOrText = null;
                }
                setColor(0xff00ff00);
                timerOrText = new Timer("yukonScoreTimer");
                ((Timer) timerOrText).schedule(new GameTimerTask(ScoreCounter.this, 4), 250);
                break;
        }
    }

    /**
     * Posts a label color change to the UI thread.
     */
    public final void setColor(int color) {
        // The code passed to ColorUpdater depends on the mode: 0 gives 3, 1 gives 4, 2 gives 5,
        // and any other mode, such as the 3 of the two-argument constructor, gives 0.
        switch (mode) {
            case 0:
                handler.post(new ColorUpdater(ScoreCounter.this, color, 3));
                break;
            case 1:
                handler.post(new ColorUpdater(ScoreCounter.this, color, 4));
                break;
            case 2:
                handler.post(new ColorUpdater(ScoreCounter.this, color, 5));
                break;
            default:
                handler.post(new ColorUpdater(ScoreCounter.this, color, 0));
        }
    }

    /**
     * Refreshes the score label.
     */
    public final void refresh() {
        switch (mode) {
            case 0:
                handler.post(new UiUpdater(ScoreCounter.this, 5));
                break;
            case 1:
                handler.post(new UiUpdater(ScoreCounter.this, 6));
                break;
            default:
                handler.post(new UiUpdater(ScoreCounter.this, 8));
        }
    }

    /**
     * Adds bonus to the total score counter.
     *
     * @param reason What earned the bonus.
     * @return Added bonus.
     */
    public final int addBonus(int reason) {
        // Every reason flashes and refreshes, even one worth nothing; for example, mode 1 with
        // reason 1 adds and returns 250, while reason 5 adds and returns 0.
        switch (mode) {
            case 0:
                final int bonusIncrement = reason == 2 || reason == 3 ? 50 : 0;
                score += bonusIncrement;
                flashGreen();
                refresh();
                return bonusIncrement;
            case 1:
                int bonus;
                switch (reason) {
                    case 0:
                        bonus = 125;
                        break;
                    case 1:
                        bonus = 250;
                        break;
                    default:
                        bonus = 0;
                        break;
                }
                score += bonus;
                flashGreen();
                refresh();
                return bonus;
            default:
                int yukonBonus;
                switch (reason) {
                    case 0:
                        yukonBonus = 125;
                        break;
                    case 1:
                        yukonBonus = 250;
                        break;
                    default:
                        yukonBonus = 0;
                        break;
                }
                score += yukonBonus;
                flashGreen();
                refresh();
                return yukonBonus;
        }
    }

    /**
     * @return Current score.
     */
    public final int getScore() {
        // All modes return the same field.
        switch (mode) {
            case 0:
                return score;
            case 1:
                return score;
            default:
                return score;
        }
    }

    /**
     * Sets a new score value and refreshes the label.
     *
     * @param newScore New score value.
     */
    public final void setScore(int newScore) {
        switch (mode) {
            case 0:
                score = newScore;
                refresh();
                break;
            case 1:
                score = newScore;
                refresh();
                break;
            default:
                score = newScore;
                refresh();
        }
    }

    /**
     * Reset score counter to the initial value.
     */
    public final void reset() {
        // Mode 0 starts from 100, so its score can fall by bonus-free steps before going negative;
        // other modes start from 0.
        switch (mode) {
            case 0:
                score = 100;
                refresh();
                break;
            case 1:
                score = 0;
                refresh();
                break;
            default:
                score = 0;
                refresh();
        }
    }

    /**
     * Decrements the score by one and refreshes the label.
     */
    public final void decrement() {
        switch (mode) {
            case 1:
                --score;
                refresh();
                break;
            default:
                --score;
                refresh();
        }
    }

    /**
     * Subtract the specified score value of the current score.
     *
     * @param amount The value to be subtracted.
     */
    public final void subtract(int amount) {
        switch (mode) {
            case 0:
                score -= amount;
                refresh();
                break;
            case 1:
                score -= amount;
                refresh();
                break;
            default:
                // A fixed 50 comes off on top of amount, so subtracting 10 from a score of 200
                // leaves 140.
                score = score - 50 - amount;
                refresh();
        }
    }

    /**
     * Shows the score label.
     */
    public final void showLabel() {
        switch (mode) {
            case 0:
                handler.post(new VisibilityTask(ScoreCounter.this, true, 2));
                break;
            case 1:
                handler.post(new VisibilityTask(ScoreCounter.this, true, 3));
                break;
            default:
                handler.post(new VisibilityTask(ScoreCounter.this, true, 4));
        }
    }

    /**
     * Score tracker constructor.
     */
    public ScoreCounter(TextView label, Handler handler) {
        // Mode 3 falls to the default branch of every switch; the label text "" fills timerOrText,
        // and a UiUpdater with code 0 is posted at once.
        mode = 3;
        this.handler = handler;
        this.label = label;
        timerOrText = "";
        handler.post(new UiUpdater(ScoreCounter.this, 0));
        score = 0;
    }

    /**
     * Score tracker constructor for the given mode.
     */
    public ScoreCounter(TextView label, Handler handler, int mode) {
        // Unlike the two-argument constructor, this posts nothing, so the label is first touched
        // by a later call.
        this.mode = mode;
        // With no timer yet, the first flashGreen has nothing to cancel.
        timerOrText = null;
        this.label = label;
        this.handler = handler;
        score = 0;
    }

    public int score;
    public final TextView label;
    public final Handler handler;
    public final int mode;
    /**
     * A Timer, a String or null, depending on the constructor and on whether a flash has started.
     */
    public Object timerOrText;
}
