/*
 * Game view that, once its surface is ready and only while logic is still null, creates a
 * ThousandGame sized to the view, calls restoreOrDeal with settings, then setBlocked(true).
 */
package obvirel.bestcardslite;

import app.cards.ThousandGame;
import app.cards.GameView;

import android.content.Context;
import android.util.AttributeSet;

public class ThousandSurfaceView extends GameView {
	public ThousandSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onSurfaceReady(){
		if (logic == null) {
			logic = new ThousandGame(activity, this.getWidth(), this.getHeight());
			logic.restoreOrDeal(settings);
			logic.setBlocked(true);
		}
	}
}
