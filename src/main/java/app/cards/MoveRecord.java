package app.cards;

/**
 * Record holding either a button action ({@link #type} 0) or a
 * {@link Triplet} touch ({@link #type} 1).
 */
public final class MoveRecord {
    /** Record kind: 0 for an action, 1 for a touch. */
    public int type = -1;
    /**
     * action keeps -1 in touch records, and touch stays null in action records.
     */
    public int action = -1;
    public Triplet touch;

    public MoveRecord(int action) {
        type = 0;
        this.action = action;
    }

    public MoveRecord(Triplet touch) {
        type = 1;
        this.touch = touch;
    }
}
