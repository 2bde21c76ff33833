/*
 * Creates the Spades game the first time the surface reports ready, sized to the view, restored or
 * dealt with no settings, and left blocked.
 */
package obvirel.bestcardslite;

import app.cards.GameView;
import app.cards.SpadesGameView;

import android.content.Context;
import android.util.AttributeSet;

public class SpadesSurfaceView extends GameView
{
	@Override
	public final void onSurfaceReady()
	{
		if (logic == null)
		{
			logic = new SpadesGameView(activity, getWidth(), getHeight());
			logic.restoreOrDeal(null);
			logic.setBlocked(true);
		}
	}

	public SpadesSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
