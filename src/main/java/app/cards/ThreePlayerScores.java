/*
 * Serializable scores, bids and tricks with three slots each, indexed 0 to 2, and a cursor
 * starting at 0.
 */
package app.cards;

import java.io.Serializable;

public final class ThreePlayerScores
        implements Serializable
{
    public final int scores[] = new int[3];
    public final int bids[] = new int[3];

    public final int tricks[] = new int[3];

    public int cursor = 0;
}
