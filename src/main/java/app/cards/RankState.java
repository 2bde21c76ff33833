package app.cards;

public final class RankState extends BaseSettings {
    /**
     * One counter per rank, thirteen in all.
     */
    public final int[] rankCounts = new int[13];
    /**
     * Both fields start at -1 before any value is set.
     */
    public int lastIndex = -1;
    public int lastRank = -1;
}
