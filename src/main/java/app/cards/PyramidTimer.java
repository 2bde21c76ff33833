/*
 * Runs a once-a-second java.util.Timer whose task gets this object, and holds the label, handler
 * and two score counters that task can reach. start always cancels any previous timer before
 * creating the next one.
 */
package app.cards;

import android.os.Handler;
import android.widget.TextView;

import java.util.Timer;

public final class PyramidTimer
{
   /**
    * Does nothing when no timer exists; clearing the field lets start and later calls see that
    * none is running.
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
                              // A new Timer is created each time because a cancelled
                              // java.util.Timer cannot schedule tasks again.
                              timer = new Timer("PyramidTimeManager");

           // ticks once per second, starting immediately
           timer.scheduleAtFixedRate(new GameTimerTask(this), 0, 1000);
       }// start

    public Timer timer;

    /**
     * volatile so a value written on one thread is seen by others without locking.
     */
    public volatile long lastTick;
    public final Handler handler;
    public final android.widget.TextView label;

    public final ScoreCounter scoreCounter;
    public final ScoreCounter bonusCounter;

    public PyramidTimer(android.widget.TextView label, Handler handler,
            ScoreCounter scoreCounter, ScoreCounter bonusCounter)
    {
        this.label = label;
        this.handler = handler;
        this.scoreCounter = scoreCounter;
        this.bonusCounter = bonusCounter;
    }
}
