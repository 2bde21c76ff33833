package app.cards;

import java.io.Serializable;

public final class TwoPlayerScores
        implements Serializable
{
    /**
     * Each array holds one value per Pyramid setting (six or seven cards in the last row), indexed
     * 0 or 1: scores counts games played, bids games won, tricks the best score.
     */
    public final int scores[] = new int[2];
    public final int bids[] = new int[2];
    public final int tricks[] = new int[2];

    public int cursor = 0;
}
