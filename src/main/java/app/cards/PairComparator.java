package app.cards;

import java.util.Comparator;

/** Comparator ordering {@link IntPair}s by the {@code key} field, ascending. */
public final class PairComparator implements Comparator<IntPair> {
    @Override
    public int compare(IntPair a, IntPair b) {
        // The difference has to fit in an int. Keys within about ±2^30 always keep the correct
        // sign.
        return a.key - b.key;
    }
}
