package app.cards;

public final class RankState extends BaseSettings {
    /**
     * The card ids of a removed run, thirteen in all, top card first.
     */
    public final int[] runCards = new int[13];
    /**
     * Both fields start at -1 before any value is set.
     */
    public int hiddenCount = -1;
    public int targetSize = -1;
}
