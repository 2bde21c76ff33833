package app.cards;

/**
 * Record holding either an int value ({@link #type} 0) or a
 * {@link Triplet} ({@link #type} 1).
 */
public final class MoveRecord {
    /** Record kind: 0 for a value, 1 for a move. */
    public int type = -1;
    /**
     * value keeps -1 in move records, and move stays null in value records.
     */
    public int value = -1;
    public Triplet move;

    public MoveRecord(int value) {
        type = 0;
        this.value = value;
    }

    public MoveRecord(Triplet value) {
        type = 1;
        move = value;
    }
}
