package app.cards;

/**
 * Undo record of a Yukon move: the card, the source and target pile, the target kind, the card's
 * pile kind, the source column's face-down count and the bonus the move earned.
 */
public final class MoveDescriptor {
    public CardSprite cardRef;
    public int birth;
    public int death;
    public int mode;
    public int glueCount;
    public int depthCount;
    public int score;
}
