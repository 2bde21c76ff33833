package app.cards;

import android.graphics.Color;

import java.util.Timer;
import java.util.TimerTask;

public final class ScoreFlashTask extends TimerTask
{
    public final int kind;
    public final ScoreCounter2 owner;

    public ScoreFlashTask(ScoreCounter2 owner, int kind)
    {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        Timer timer;
        // Both branches do the same: restore white and stop the owner's timer, so kind changes
        // nothing.
        // The owner's lock keeps a flash that starts meanwhile from losing its own timer: either
        // this restore runs first, or it ends that flash early, white.
        synchronized (owner)
        {
            switch (kind)
            {
                default:
                    // showColor only posts to the handler, so this timer thread never touches the
                    // view.
                    owner.showColor(Color.WHITE);
                    timer = owner.timer;
                    if (timer != null)
                    {
                        timer.cancel();
                        owner.timer = null;
                    }
                    break;

                case 0:
                    owner.showColor(Color.WHITE);
                    timer = owner.timer;
                    if (timer != null)
                    {
                        timer.cancel();
                        owner.timer = null;
                    }
                    break;
            }
        }
    }
}
