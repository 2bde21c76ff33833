package app.cards;

import android.graphics.Color;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Blinks a {@link ScoreCounter} between white and red, counting its score
 * down, and cancels the timer once the score reaches zero.
 */
public final class BlinkTask extends TimerTask {

    public final ScoreCounter view;
    public final Timer timer;

    public BlinkTask(ScoreCounter v, Timer timer) {
        super();
        this.view = v;
        this.timer = timer;
    }

    @Override
    public void run() {
        // The score drops before it is tested, so it has to start positive for the timer to ever
        // stop.
        view.score -= 1;
        // Even scores are white and odd are red, so the final tick at 0 leaves the label white.
        if (view.score % 2 == 0) {
            view.setColor(Color.WHITE);
        } else {
            view.setColor(Color.RED);
        }
        if (view.score == 0) {
            timer.cancel();
        }
    }
}
