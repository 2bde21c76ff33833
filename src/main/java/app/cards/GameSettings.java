package app.cards;

/**
 * Undo record of a Klondike move. The ints start at 0, hasSnapshot is false and scoreDelta is 0.
 */
public final class GameSettings extends BaseSettings {
    public int hiddenCount;
    public int wasteStart;
    public int wasteEnd;
    public int stockSize;
    public boolean hasSnapshot = false;
    public int scoreDelta = 0;
}
