package app.cards;

/**
 * Immutable group of three ints, fixed at construction.
 */
public final class Triplet {
    public final int first;
    public final int second;
    public final int third;

    public Triplet(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
