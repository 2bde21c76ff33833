/*
 * Surface view that creates its game the first time the surface is ready.
 */
package obvirel.bestcardslite;

import app.cards.FreeCellGame;
import app.cards.GameView;

import android.content.Context;
import android.util.AttributeSet;

public class FreeCellSurfaceView extends GameView {
    public FreeCellSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final void onSurfaceReady() {
        // Later calls keep the existing game; a new one is sized to the view, passed null through
        // restoreOrDeal, then blocked.
        if (logic == null) {
            logic = new FreeCellGame(activity, getWidth(), getHeight());
            logic.restoreOrDeal(null);
            logic.setBlocked(true);
        }
    }
}
