/*
 * Sets one view visible or invisible when run; ScoreCounter2.setMode posts it through a Handler so
 * the change happens on that handler's thread. kind decides what target is cast to and which of
 * its views changes.
 */
package app.cards;

import android.view.View;

public final class VisibilityTask
    implements Runnable
{
    @Override
    public final void run()
    {
        // kind and target must match: 0 needs a ScoreCounter2, 1 a GameTimer, 2 to 4 a
        // ScoreCounter, and any other value a YukonTimer, or the cast throws ClassCastException.
        // Hiding uses INVISIBLE, so the view keeps its layout space.
        switch (kind)
        {
            default:
                ((YukonTimer)target).label.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                break;

            case 0:
                ((ScoreCounter2)target).view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                break;

            case 1:
                ((GameTimer)target).display.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                break;

            case 2:
                ((ScoreCounter)target).label.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                break;

            case 3:
                ((ScoreCounter)target).label.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                break;

            case 4:
                ((ScoreCounter)target).label.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                break;
        }
    }

    public final int kind;
    public final Object target;
    public final boolean visible;


    public VisibilityTask(Object target, boolean visible, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.visible = visible;
    }
}
