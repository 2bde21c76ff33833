package app.cards;

import android.graphics.Color;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Blinks a {@link ScoreCounter} between white and red, counting its score
 * down, and cancels the timer once the score reaches zero or below.
 */
public final class BlinkTask extends TimerTask {

    public final ScoreCounter counter;
    public final Timer timer;

    public BlinkTask(ScoreCounter counter, Timer timer) {
        super();
        this.counter = counter;
        this.timer = timer;
    }

    @Override
    public void run() {
        // The score drops before it is tested. A second blink of the same counter runs a second
        // task on the same score, which one of the two takes below 0.
        counter.score -= 1;
        // Even and negative scores are white and odd are red, so the final tick leaves the label
        // white.
        if (counter.score % 2 == 0 || counter.score < 0) {
            counter.setColor(Color.WHITE);
        } else {
            counter.setColor(Color.RED);
        }
        if (counter.score <= 0) {
            timer.cancel();
        }
    }
}
