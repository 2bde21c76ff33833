package app.cards;

/**
 * Undo record of a Yukon move: the card, the source and target pile, the target kind, the card's
 * pile kind, the source column's face-down count and the bonus the move earned.
 */
public final class MoveDescriptor {
    public CardSprite card;
    public int fromPile;
    public int toPile;
    public int toType;
    public int fromType;
    public int hiddenCount;
    public int bonus;
}
