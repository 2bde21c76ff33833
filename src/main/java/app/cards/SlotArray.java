package app.cards;

/**
 * Fixed grid of 24 ints, all zero until written.
 */
public final class SlotArray {
    public final int[] grid = new int[24];
}
