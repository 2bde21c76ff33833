package app.cards;

import android.os.Handler;
import android.widget.TextView;

import java.util.Timer;

/**
 * Elapsed time ticker used by games that display a running timer.
 */
public final class GameTimer {
    public final ScoreCounter2 counter;
    public final Handler handler;
    public final TextView display;
    public Timer timer;
    public volatile long elapsedSeconds;
    public volatile boolean running;

    public GameTimer(TextView display, Handler handler, ScoreCounter2 counter) {
        this.display = display;
        this.handler = handler;
        this.counter = counter;
    }

    public void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /** Restarts the ticker while time is counted; it fires once a second. */
    public void startTimer() {
        // Cancels any previous Timer first, so a restart never leaves two tickers running at once.
        stopTimer();
        if (!this.running)
            return;
        this.timer = new Timer(TIMER_THREAD_NAME);
        // The first tick fires at once (delay 0), then every 1000 ms at a fixed rate.
        this.timer.scheduleAtFixedRate(new GameTimerTask(this), 0, 1000);
    }

    private static final String TIMER_THREAD_NAME = "KlondikeTimeManager";
}
