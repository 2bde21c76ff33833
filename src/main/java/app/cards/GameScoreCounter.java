/*
 * Score counter that ends its SpiderBoard game once the score reaches zero; the mode 1 set in the
 * constructor makes the base class floor negative totals at 0.
 */
package app.cards;

import android.os.Handler;
import android.widget.TextView;

public final class GameScoreCounter extends ScoreCounter2
{

    public GameScoreCounter(TextView view, Handler handler, SpiderBoard game)
    {
        super(view, handler);
        this.game = game;
        mode = 1;
    }

    @Override
    public final void addScore(int amount)
    {
        super.addScore(amount);
        // Checked after the base update, so a drop below zero counts: score 3 plus -5 gives 0 and
        // ends the game.
        if(score == 0)
        {
            game.undoStack.clear();
            game.gameInProgress = false;
            game.statusPanel.setState(6);
            game.handler.post(new UiUpdater(game, 4));
        }
    }

    public final SpiderBoard game;
}
