/*
 * Creates the Spider board the first time the surface reports ready, sized to the view, restored
 * or dealt from settings, and left blocked; later ready calls keep the existing board.
 */
package obvirel.bestcardslite;

import app.cards.GameView;
import app.cards.SpiderBoard;

import android.content.Context;
import android.util.AttributeSet;

public class SpiderSurfaceView extends GameView
{
	@Override
	public final void onSurfaceReady()
	{
		if (logic == null)
		{
			logic = new SpiderBoard(activity, getWidth(), getHeight());
			logic.restoreOrDeal(settings);
			logic.setBlocked(true);
		}
	}
	
	public SpiderSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
