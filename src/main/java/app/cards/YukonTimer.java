/*
 * Runs a once-a-second java.util.Timer whose task gets this object, and holds the label, handler
 * and score counter that task can reach; start always cancels any running timer before making a
 * new one.
 */
package app.cards;

import android.os.Handler;
import android.widget.TextView;

import java.util.Timer;

public final class YukonTimer
{
    /**
     * Does nothing when no timer exists, so it can be called repeatedly.
     */
    public void cancelTimer()
    {
                              if (timer != null)
                              {
                                  timer.cancel();
                                  timer = null;
                              }
    }// cancelTimer

    public void start()
        {
            cancelTimer();
                              // A fresh Timer is needed because a cancelled java.util.Timer cannot
                              // schedule again.
                              timer = new Timer("YukonTimeManager");

            // ticks once per second, starting immediately
            timer.scheduleAtFixedRate(new GameTimerTask(this), 0, 1000);
        }// start

    public Timer timer;

    /**
     * volatile so a value written on one thread is seen by others without locking.
     */
    public volatile long lastTick;
    public final Handler handler;

    public final TextView label;

    public final ScoreCounter scoreCounter;

    public YukonTimer(TextView label, Handler handler, ScoreCounter scoreCounter)
    {
        this.label = label;
        this.handler = handler;
        this.scoreCounter = scoreCounter;
    }
}
