/*
 * Game surface for Klondike that builds a KlondikeGame sized to the view when the surface first
 * becomes ready.
 */
package obvirel.bestcardslite;

import app.cards.GameView;
import app.cards.KlondikeGame;

import android.content.Context;
import android.util.AttributeSet;

public class KlondikeSurfaceView extends GameView {
	
	public KlondikeSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public final void onSurfaceReady() {
		// The null check keeps the game in progress when the surface reports ready again.
		if (logic == null) {
			logic = new KlondikeGame(activity, getWidth(), getHeight());
			logic.restoreOrDeal(settings);
			logic.setBlocked(true);
		}
	}
}
