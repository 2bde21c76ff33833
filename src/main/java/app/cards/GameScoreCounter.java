package app.cards;

import android.os.Handler;
import android.widget.TextView;

public final class GameScoreCounter extends ScoreCounter2
{

    public GameScoreCounter(TextView textview, Handler handler1, SpiderBoard spiderboard)
    {
        super(textview, handler1);
        game = spiderboard;
        // Mode 1, so addScore floors the score at zero.
        mode = 1;
    }

    @Override
    public final void addScore(int i)
    {
        super.addScore(i);
        // Reaching zero, even by adding 0, clears undo and shows the game-over message.
        if(score == 0)
        {
            game.undoStack.clear();
            game.gameInProgress = false;
            MessageBox mess = game.statusPanel;
            mess.setState(6);
            game.handler.post(new UiUpdater(game, 4));
        }
    }

    public final SpiderBoard game;
}
