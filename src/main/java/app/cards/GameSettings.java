package app.cards;

/**
 * Plain settings holder. The ints start at 0, enabled is false and mode is 0.
 */
public final class GameSettings extends BaseSettings {
    public int level;
    public int step;
    public int limit;
    public int count;
    public boolean enabled = false;
    public int mode = 0;
}
