package app.cards;

/**
 * A pair of ints; {@link PairComparator} orders pairs by {@link #key}.
 */
public final class IntPair {

    public final int key;

    /**
     * index is carried along unchanged; only key takes part in ordering.
     */
    public final int index;

    public IntPair(int key, int index) {
        this.key = key;
        this.index = index;
    }
}
