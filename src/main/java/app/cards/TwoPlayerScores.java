package app.cards;

import java.io.Serializable;

public final class TwoPlayerScores
        implements Serializable
{
    /**
     * Each array holds one value per player, indexed 0 or 1.
     */
    public final int scores[] = new int[2];
    public final int bids[] = new int[2];
    public final int tricks[] = new int[2];

    public int cursor = 0;
}
