/*
 * Keeps a numeric score for a TextView and posts every visible change through a Handler. Points
 * come from computeScore, which maps a move's source and destination to points by mode, or from
 * addScore and setScore; each ends with refresh. Gains flash the text green and losses red for 250
 * ms, using a java.util.Timer whose ScoreFlashTask restores white; the timer field is shared with
 * that task under this object's lock.
 */
package app.cards;

import android.os.Handler;
import android.widget.TextView;

import java.util.Timer;

public class ScoreCounter2
{

    public ScoreCounter2(TextView view, Handler handler)
    {
        timer = null;
        this.view = view;
        this.handler = handler;
        score = 0;
        // -1 means no mode yet, so the first setMode never sets modeChanged.
        mode = -1;
        saveScore = false;
        modeChanged = false;
    }

    // Briefly tints the score green, then restores it after 250 ms
    public final synchronized void flashGreen()
    {
        // A pending restore is cancelled first, so back-to-back flashes restart the 250 ms instead
        // of stacking timers.
        if(timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        showColor(0xff00ff00);
        timer = new Timer("klondikeScoreTimer");
        timer.schedule(new ScoreFlashTask(this, 1), 250L);
    }

    public final synchronized void flashRed()
    {
        if(timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        showColor(0xffff0000);
        timer = new Timer("klondikeScoreTimer");
        timer.schedule(new ScoreFlashTask(this, 0), 250L);
    }

    public final void showColor(int color)
    {
        // Posts a ColorUpdater, so the TextView is changed on the handler's thread, not the
        // caller's.
        handler.post(new ColorUpdater(this, color, 1));
    }

    public final synchronized void setScore(int score)
    {
        this.score = score;
        refresh();
    }

    public final void setMode(int mode, boolean saveScore)
    {
        boolean visible = true;
        // modeChanged is set only here and in the constructor; this class never turns it back to
        // false.
        if(this.mode != mode && this.mode >= 0)
            modeChanged = true;
        this.mode = mode;
        this.saveScore = saveScore;
        // Mode 0 hides the view; any other mode shows it.
        if(mode == 0)
            visible = false;
        handler.post(new VisibilityTask(this, visible, 0));
    }

    public final void refresh()
    {
        handler.post(new UiUpdater(this, 1));
    }

    // Moves that earn nothing in modes 1 and 2 return 0 without flashing
    public final synchronized int computeScore(int source, int destination, boolean kingFlag)
    {
        // Mode 1: to destination 3 earns 15 from source 1 with kingFlag, else 10; from source 3 to
        // elsewhere costs 15; from source 2, or 1 with kingFlag, earns 5. Mode 2: to 3 earns 5,
        // from 3 costs 5. Any mode other than 0, 1 or 2 adds 0 but still flashes green and
        // refreshes.
        int points = 0;
        if(mode == 0)
            return 0;
        if(mode == 1)
            if(destination == 3)
            {
                if(source == 1 && kingFlag)
                    points = 15;
                else
                    points = 10;
            } else
            if(source == 3)
                points = -15;
            else
            if(source == 1 && kingFlag || source == 2)
                points = 5;
            else
                return 0;
        if(mode == 2)
            if(destination == 3)
                points = 5;
            else
            if(source == 3)
                points = -5;
            else
                return 0;
        // No floor at zero is applied here: score 10 and a -15 move give -5.
        score += points;
        if(points < 0)
            flashRed();
        else
            flashGreen();
        refresh();
        return points;
    }

    public synchronized void addScore(int amount)
    {
        score += amount;
        // Only mode 1 floors at zero, e.g. 3 plus -5 gives 0 with a red flash; an amount of 0
        // neither flashes nor changes the score but still refreshes.
        if(mode == 1 && score < 0)
            score = 0;
        if(amount > 0)
            flashGreen();
        if(amount < 0)
            flashRed();
        refresh();
    }

    public Timer timer;
    public final TextView view;
    public final Handler handler;
    public int score;
    public int mode;
    public boolean saveScore;
    public boolean modeChanged;
}
