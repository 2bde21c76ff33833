/*
 * Creates the pyramid game the first time the surface reports ready, sized to the view, restored
 * or dealt from settings, and left blocked.
 */
package obvirel.bestcardslite;

import app.cards.GameView;
import app.cards.PyramidGame;

import android.content.Context;
import android.util.AttributeSet;

public class PyramidSurfaceView extends GameView
{
	@Override
	public final void onSurfaceReady()
	{
		if (logic == null)
		{
			logic = new PyramidGame(activity, getWidth(), getHeight());
			logic.restoreOrDeal(settings);
			logic.setBlocked(true);
		}
	}

	public PyramidSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
