package app.cards;

/**
 * Copy of the 24 stock slots, all zero until written.
 */
public final class SlotArray {
    public final int[] slots = new int[24];
}
