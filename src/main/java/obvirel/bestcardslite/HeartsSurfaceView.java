/*
 * Game surface for Hearts that builds a HeartsTable sized to the view when the surface first
 * becomes ready.
 */
package obvirel.bestcardslite;

import app.cards.GameView;
import app.cards.HeartsTable;

import android.content.Context;
import android.util.AttributeSet;

public class HeartsSurfaceView extends GameView {
	public HeartsSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onSurfaceReady() {
		// The null check keeps the existing table when the surface reports ready again.
		if (logic == null) {
			logic = new HeartsTable(activity, getWidth(), getHeight());
			logic.restoreOrDeal(settings);
			logic.setBlocked(true);
		}
	}
}
