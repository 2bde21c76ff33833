/*
 * Game view that, once its surface is ready and only while logic is still null, creates a
 * YukonTable sized to the view, calls restoreOrDeal with settings, then setBlocked(true).
 */
package obvirel.bestcardslite;

import app.cards.GameView;
import app.cards.YukonTable;

import android.content.Context;
import android.util.AttributeSet;

public class YukonSurfaceView extends GameView {
	public YukonSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onSurfaceReady(){
		if (logic == null) {
			logic = new YukonTable(activity, this.getWidth(), this.getHeight());
			logic.restoreOrDeal(settings);
			logic.setBlocked(true);
		}
	}
}
