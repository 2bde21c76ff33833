package app.cards;

/**
 * Pyramid's undo record: the kinds, cards, rows and slots of the one or two cards a move touched,
 * and the score and bonus it added. targetCard is -1 when there is no second card.
 */
public final class MoveRecord2 {
    public int sourceKind, targetKind;
    public int sourceCard;
    public int targetCard = -1;
    public int sourceRow, targetRow;
    public int sourceIndex, targetIndex;
    public int scoreDelta, bonusDelta;
}
