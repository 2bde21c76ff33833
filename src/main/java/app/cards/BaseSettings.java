package app.cards;

/**
 * Undo record of a card move: the card, and the kind and index of the pile it left and the pile
 * it went to.
 */
public class BaseSettings {
    public CardSprite card;
    public int fromType;
    public int toType;
    public int fromPile;
    public int toPile;
}
