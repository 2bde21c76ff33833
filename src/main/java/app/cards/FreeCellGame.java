package app.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;

import obvirel.bestcardslite.R;

public final class FreeCellGame extends GameLogic {
    public final ArrayList initialTableau[];
    public ArrayList tableau[];

    public final int buttonSize;

    public final MessageBox messageBox;

    public final CellSprite foundationSlots[], freeCellSlots[];

    public final Stack<BaseSettings> undoStack = new Stack<>();

    public final ScoreCounter emptyColumnCounter;
    public final int tableauTop;
    public final ScoreCounter moveCounter;
    public final int columnMargin, columnWidth;
    /**
     * columnSpacing is the vertical step per column. layoutColumn shrinks it so long columns fit.
     */
    public int columnSpacing[] = new int[8];
    /**
     * foundations and freeCells each hold the id of the top card, or -1 when empty.
     */
    public int emptyMoveCount, foundations[] = new int[4], freeCells[] = new int[4], moveCount;
    public boolean holding;
    public boolean afterUndo;

    public FreeCellGame(BaseGameActivity activity, int viewWidth, int viewHeight) {
        super(activity);

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        // With viewWidth 1400: originX 100, originY 137, spacing 54, columnWidth 175, columnMargin
        // 37, tableauTop 205.
        originX = viewWidth / 14;
        originY = (int) (originX * 1.37);
        spacing = originY * 2 / 5;

        columnWidth = viewWidth / 8;
        columnMargin = columnWidth / 2 - originX / 2;
        tableauTop = originY * 6 / 4;
        buttonSize = activity.buttonSize;

        final int cardImages[] = {
                R.drawable.chervia, R.drawable.chervi2, R.drawable.chervi3, R.drawable.chervi4, R.drawable.chervi5, R.drawable.chervi6,
                R.drawable.chervi7, R.drawable.chervi8, R.drawable.chervi9, R.drawable.chervi10, R.drawable.chervij, R.drawable.cherviq,
                R.drawable.chervik,
                R.drawable.bubnia, R.drawable.bubni2, R.drawable.bubni3, R.drawable.bubni4, R.drawable.bubni5, R.drawable.bubni6,
                R.drawable.bubni7, R.drawable.bubni8, R.drawable.bubni9, R.drawable.bubni10, R.drawable.bubnij, R.drawable.bubniq,
                R.drawable.bubnik,
                R.drawable.pikia, R.drawable.piki2, R.drawable.piki3, R.drawable.piki4, R.drawable.piki5, R.drawable.piki6,
                R.drawable.piki7, R.drawable.piki8, R.drawable.piki9, R.drawable.piki10, R.drawable.pikij, R.drawable.pikiq,
                R.drawable.pikik,
                R.drawable.krestia, R.drawable.kresti2, R.drawable.kresti3, R.drawable.kresti4, R.drawable.kresti5, R.drawable.kresti6,
                R.drawable.kresti7, R.drawable.kresti8, R.drawable.kresti9, R.drawable.kresti10, R.drawable.krestij, R.drawable.krestiq,
                R.drawable.krestik
        };
        final int cellLeft = (columnWidth - originX) / 2;
        // For viewWidth 1400, free cells sit at x 37, 197, 357, 517 and foundations at 760, 920,
        // 1080, 1240.
        final int cellGap = (int) ((columnWidth - originX) * 0.8);
        final int topOffset = originY / 4;

        foundationSlots = new CellSprite[4];
        freeCellSlots = new CellSprite[4];
        tableau = new ArrayList[8];
        initialTableau = new ArrayList[8];

        for (int i = 0; i < 8; ++i) {
            tableau[i] = new ArrayList();
            initialTableau[i] = new ArrayList();
        }

        CardBitmaps.loadBitmaps(activity, originX, originY);

        for (int i = 0; i < 4; i++) {
            freeCellSlots[i] = new CellSprite(activity, originX, originY);
            freeCellSlots[i].x = (originX + cellGap) * i + cellLeft;
            freeCellSlots[i].y = topOffset;

            foundationSlots[i] = new CellSprite(activity, originX, originY);
            foundationSlots[i].x = viewWidth - (4 - i) * (originX + cellGap);
            foundationSlots[i].y = topOffset;

            for (int j = 0; j < 13; j++) {
                // Card id is suit index * 13 + rank. Rank runs 0 (ace) to 12 and suit 1 to 4,
                // matching the order of the resource table.
                final CardSprite currentCard = new CardSprite(this,
                        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(),
                                        cardImages[i * 13 + j]),
                                originX, originY, true),
                        i * 13 + j, j, i + 1);

                cards.add(currentCard);
            }
        }

        gameInProgress = false;

        moveCounter = new ScoreCounter((TextView) activity.findViewById(R.id.emptyShower), handler);
        emptyColumnCounter = new ScoreCounter((TextView) activity.findViewById(R.id.fullShower), handler);

        messageBox = new MessageBox(activity, viewWidth / 2, viewHeight / 2, viewHeight / 14);
    }

    @Override
    public final void onTouch(Triplet triplet) {
        final int x = triplet.x;
        final int y = triplet.y;

        switch (triplet.action) {
            case 2:         //if user is dragging card, move it
                if (dragCard != null)
                    dragCard.drag(x, y);
                break;
            case 0:         //if touch event is 'press', find the card or slot under it
                dragCard = null;

                if (y < tableauTop) { //touch is in the free cell or foundation row
                    if (x < viewWidth / 2)
                    for (int i = 0; i < 4; i++) {
                        if (freeCellSlots[i].x <= x && freeCellSlots[i].y <= y && freeCellSlots[i].x + originX >= x && freeCellSlots[i].y + originY >= y)
                            if (freeCells[i] >= 0) {
                                //initialize card dragging because user touched this card...
                                dragCard = cards.get(freeCells[i]);
                                //...unless this is a second touch within 250 ms
                                if (System.currentTimeMillis() - lastTouchTime > 250)
                                    dragCard.touch(x, y);
                                else
                                    dragCard.doubleTap();

                                lastTouchTime = System.currentTimeMillis();
                            } else if (holding) {        //if existing selection, move it into this empty free cell
                                // cardHeight 2 marks a free cell as the move target. toPile is
                                // the target pile index and fromPile the source.
                                toPile = i;
                                cardHeight = 2;
                                finishMove();
                            }
                    }

                    if (x > viewWidth / 2)
                    for (int i = 0; i < 4; i++) {
                        if (foundationSlots[i].x <= x && foundationSlots[i].y <= y && foundationSlots[i].x + originX >= x && foundationSlots[i].y + originY >= y) {
                            onFoundationTouched(i);
                        }
                    }
                } else {        //column case
                    // viewWidth / 8 equals columnWidth. The min keeps a touch at the far right edge
                    // inside column 7.
                    final int col = Math.min(7, x / (viewWidth / 8));

                    // Columns overlap, so later cards lie over earlier ones. The last card whose
                    // vertical span contains y wins.
                    for (Object cardId : tableau[col]) {
                        final CardSprite card = cards.get((Integer) cardId);

                        if (y >= card.getPosition().y && y <= card.getPosition().y + originY)
                            dragCard = card;
                    }

                    // Touching empty space below a column or between slots goes to onDropAt, which
                    // drops or picks up a selection.
                    if (dragCard != null) {
                        if (System.currentTimeMillis() - lastTouchTime > 250)
                            dragCard.touch(x, y);
                        else
                            dragCard.doubleTap();

                        lastTouchTime = System.currentTimeMillis();
                    } else onDropAt(x, y);
                }
                break;
            case 1:         //if the user has let go, put the card back where it was
                if (dragCard != null) {
                    dragCard.endDrag();
                    dragCard = null;
                }
                break;
        }
    }

    @Override
    public final void onIdle() {
        dirty = true;
        boolean won = true;

        // cardHeight 3 means the last move ended on a foundation. Only then, and with no animation
        // running, can the game be won, which needs four kings (rank 12) on top.
        if (animationCount == 0 && cardHeight == 3) {
            for (int i = 0; i < 4; ++i)
                if (foundations[i] < 0 || cards.get(foundations[i]).rank != 12) {
                    won = false;
                    break;
                }

            if (won) {
                gameInProgress = false;
                undoStack.clear();
                messageBox.setState(7);
                reportWin(0);
            }
        }

        // cardWidth 1 means the move came from a column, so that column is relinked and laid out
        // again. cardHeight 0 or 1 does the same for a target column.
        if (cardWidth == 1) {
            linkColumnCards(fromPile);
            layoutColumn(fromPile);
        }

        if (cardHeight == 1 || cardHeight == 0) {
            linkColumnCards(toPile);
            layoutColumn(toPile);
        }

        updateCounters();

        if (cardHeight == 3)
            highlightPlayable();
        else if (afterUndo && cardWidth == 3) {
            for (CardSprite card : cards)
                if (card.hinted) card.hinted = false;

            highlightPlayable();
        }

        // Resetting to -1 makes each move's relayout run on one idle pass only.
        cardWidth = cardHeight = -1;

        // autoPlay makes at most one move per call. The next idle pass after its animation
        // triggers the following one.
        if (animationCount == 0 && !afterUndo && !blocked) autoPlay();
    }

    @Override
    public final void onUnblocked() {
        if (animationCount == 0 && !afterUndo && !blocked) autoPlay();
    }

    @Override
    public final void onCardDoubleTapped(CardSprite card) {
        clearSelection();

        switch (card.pileKind) {
            case 1:
                // Only the bottom card of a column can be sent to a foundation this way.
                if (((Integer) ListUtil.fromEnd(tableau[card.pileIndex], 1)) != card.cardId) return;

                head = card;
                fromPile = head.pileIndex;
                cardWidth = 1;
                head.setSelected(true);
                holding = true;

                if (canPlaceCard((Integer) ListUtil.fromEnd(tableau[fromPile], 1), 0)) {
                    cardHeight = 3;

                    finishMove();
                } else clearSelection();

                break;

            case 2:
                head = card;
                fromPile = head.pileIndex;
                cardWidth = 2;
                head.setSelected(true);
                holding = true;

                if (canPlaceCard(freeCells[fromPile], 0)) {
                    cardHeight = 3;

                    finishMove();
                } else clearSelection();

                break;

            case 3:
                break;
        }
    }

    @Override
    public final void onCardTouched(CardSprite card) {
        if (!holding) {
            //pick up the linked sequence that ends at the bottom of the column
            if (card.pileKind == 1) {
                if (card.next != null) {
                    head = card;
                } else {
                    int index = tableau[card.pileIndex].size() - 1;

                    // If the touched card has no next, head starts at the bottom card. It then
                    // walks up while the card above is linked, ending at the top of the run that
                    // reaches the bottom.
                    if ((head = cards.get((Integer) ListUtil.fromEnd(tableau[card.pileIndex], 1))) != card) {
                        while (--index >= 0 && cards.get((Integer) tableau[card.pileIndex].get(index)).next != null)
                            head = cards.get((Integer) tableau[card.pileIndex].get(index));
                    }
                }

                fromPile = card.pileIndex;
                cardWidth = 1;
                head.setSelected(true);
                holding = true;
            }
        } else {
            //drop the held cards onto the column of "card"
            tail = cards.get((Integer) ListUtil.fromEnd(tableau[card.pileIndex], 1));
            toPile = card.pileIndex;
            cardHeight = 1;

            // Dropping a column selection back onto its own column cancels it.
            if (cardWidth == 1 && toPile == fromPile) {
                clearSelection();
                return;
            }

            finishMove();
        }
    }

    @Override
    public final void onReserveCardTouched(CardSprite card) {
        //If cards are held, stow them in the next empty free cell
        if (holding) {
            // Free-cell sources skip the search. A held column card goes to the first empty cell
            // from card.pileIndex onward, wrapping around, checking at most six cells.
            if (cardWidth != 2)
                for (int i = card.pileIndex, j = 0; j <= 5; i++, i %= 4, j++)
                    if (freeCells[i] == -1) {
                        // finishMove clears holding, so a hold ended earlier in this call must not
                        // trigger a second move.
                        if (!holding) return;

                        toPile = i;
                        cardHeight = 2;
                        finishMove();
                        return;
                    }

            clearSelection();
            head.applyPendingMove();
        }
        //If there is nothing held, pick up "card"
        else {
            head = card;
            fromPile = head.pileIndex;
            cardWidth = 2;
            head.setSelected(true);
            holding = true;
        }
    }

    @Override
    public final void onFoundationTouched(int foundation) {
        if (!holding) return;
        // A column source is always its bottom card, since only that can reach a foundation.
        // Otherwise the held card itself is checked, starting at the touched foundation.
        if (canPlaceCard(cardWidth == 1 ? ((Integer) ListUtil.fromEnd(tableau[fromPile], 1)) : head.cardId, foundation)) {
            cardHeight = 3;

            finishMove();
        } else {
            clearSelection();
            head.applyPendingMove();
        }
    }

    @Override
    public final void undo() {
        // Undo with an empty history does nothing.
        if (undoStack.isEmpty()) return;

        clearSelection();

        final BaseSettings entry = undoStack.pop();

        //swap source and target to reverse the move
        cardWidth = entry.toType;
        cardHeight = entry.fromType;
        fromPile = entry.toPile;
        toPile = entry.fromPile;
        head = entry.card;

        int targetSize, sourceSize;

        //the move ended in a column
        if (cardWidth == 1 || cardWidth == 0)
            switch (cardHeight) {
                case 1:
                    sourceSize = tableau[fromPile].size();
                    targetSize = tableau[toPile].size();

                    // Moves everything from the recorded card down to the bottom of the column
                    // back, keeping the order.
                    for (int index = tableau[fromPile].indexOf(head.cardId); index <= --sourceSize; )
                        tableau[toPile].add(tableau[fromPile].remove(index));

                    head.animateTo(columnMargin + columnWidth * toPile, tableauTop + targetSize * columnSpacing[toPile], toPile, 1, targetSize, 52);
                    break;

                case 3:
                    foundations[toPile] = (Integer) tableau[fromPile].remove(tableau[fromPile].size() - 1);
                    head.animateTo(foundationSlots[toPile].x, foundationSlots[toPile].y, toPile, 3, head.rank, 52);
                    break;

                case 2:
                    freeCells[toPile] = (Integer) tableau[fromPile].remove(tableau[fromPile].size() - 1);
                    head = cards.get(freeCells[toPile]);
                    head.animateTo(freeCellSlots[toPile].x, freeCellSlots[toPile].y, toPile, 2, head.rank, 52);
                    break;
            }

        //the move ended in a free cell
        if (cardWidth == 2) {
            switch (cardHeight) {
                case 2:
                    freeCells[toPile] = freeCells[fromPile];
                    freeCells[fromPile] = -1;
                    head.animateTo(freeCellSlots[toPile].x, freeCellSlots[toPile].y, toPile, 2, head.rank, 52);
                    break;

                case 3:
                    foundations[toPile] = freeCells[fromPile];
                    head.animateTo(foundationSlots[toPile].x, foundationSlots[toPile].y, toPile, 3, head.rank, 52);
                    break;

                case 1:
                    targetSize = tableau[toPile].size();
                    tableau[toPile].add(freeCells[fromPile]);
                    head.animateTo(columnMargin + columnWidth * toPile, tableauTop + targetSize * columnSpacing[toPile], toPile, 1, targetSize, 52);
                    break;
            }

            freeCells[fromPile] = -1;
        }

        //the move ended on a foundation: take the card off and step the foundation back
        if (cardWidth == 3) {
            switch (cardHeight) {
                case 2:
                    // A card taken off a foundation is looked up again, because head may not be
                    // the card that was on top.
                    freeCells[toPile] = foundations[fromPile];
                    head = cards.get(freeCells[toPile]);
                    head.animateTo(freeCellSlots[toPile].x, freeCellSlots[toPile].y, toPile, 2, head.rank, 52);
                    break;

                case 1:
                    targetSize = tableau[toPile].size();
                    tableau[toPile].add(foundations[fromPile]);
                    head.animateTo(columnMargin + columnWidth * toPile, tableauTop + targetSize * columnSpacing[toPile], toPile, 1, targetSize, 52);
                    break;

                case 3:
                    foundations[toPile] = foundations[fromPile];
                    head.animateTo(foundationSlots[toPile].x, foundationSlots[toPile].y, toPile, 3, head.rank, 52);
                    break;
            }

            // Card ids run suit * 13 + rank, so one id lower is the same suit one rank down. A
            // foundation topped by id 16 (rank 3) steps back to 15 (rank 2), and undoing an ace
            // (rank 0) empties the slot to -1.
            if (head.rank == 0)
                foundations[fromPile] = -1;
            else foundations[fromPile]--;
        }

        // While afterUndo is set, onIdle and onUnblocked skip autoPlay, so the undone card is not
        // played straight back to its foundation. The next finishMove clears it.
        afterUndo = true;
    }

    public final void finishMove() {
        clearSelection();

        int index, targetSize, sourceSize;

        //column move
        if (cardWidth == 1)
            switch (cardHeight) {
                case 0:
                    sourceSize = tableau[fromPile].size();
                    targetSize = tableau[toPile].size();
                    // index is the held card's position, so sourceSize - index is the length of the
                    // moved run.
                    index = tableau[fromPile].indexOf(head.cardId);
                    //Only allow as many cards as an empty column can take
                    if (sourceSize - index > emptyMoveCount) {
                        emptyColumnCounter.score = 10;
                        final Timer timer = new Timer("blinkTimer");
                        // Blinks the counter whose limit was exceeded: score 10 at a 150 ms
                        // period.
                        timer.scheduleAtFixedRate(new BlinkTask(emptyColumnCounter, timer), 0L, 150L);
                        head.applyPendingMove();
                        return;
                    }

                    while (index <= --sourceSize)
                        tableau[toPile].add(tableau[fromPile].remove(index));

                    head.animateTo(columnMargin + columnWidth * toPile, tableauTop + targetSize * columnSpacing[toPile], toPile, 1, targetSize, 52);
                    break;

                case 1:
                    //the held card has to be one rank lower and of the other colour
                    if (head.rank + 1 != tail.rank || head.color == tail.color || head.rank == 12) {
                        head.applyPendingMove();
                        return;
                    }

                    sourceSize = tableau[fromPile].size();
                    targetSize = tableau[toPile].size();
                    index = tableau[fromPile].indexOf(head.cardId);
                    //Illegal move: too many cards for the free cells available
                    if (sourceSize - index > moveCount) {
                        moveCounter.score = 10;
                        final Timer timer = new Timer("blinkTimer");
                        timer.scheduleAtFixedRate(new BlinkTask(moveCounter, timer), 0L, 150L);
                        head.applyPendingMove();
                        return;
                    }

                    while (index <= --sourceSize)
                        tableau[toPile].add(tableau[fromPile].remove(index));

                    head.animateTo(columnMargin + columnWidth * toPile, tableauTop + targetSize * columnSpacing[toPile], toPile, 1, targetSize, 52);
                    break;

                case 2:
                    // Only the bottom card can go to a free cell. If a linked run was selected,
                    // its head goes back into place and the new bottom card loses its link to the
                    // removed card.
                    freeCells[toPile] = (Integer) tableau[fromPile].remove(tableau[fromPile].size() - 1);

                    if (!tableau[fromPile].isEmpty() && head.next != null) {
                        cards.get((Integer) ListUtil.fromEnd(tableau[fromPile], 1)).next = null;
                        head.applyPendingMove();
                    }

                    // head is switched to the card that actually moved, so the undo record and the
                    // animation refer to it.
                    head = cards.get(freeCells[toPile]);
                    head.animateTo(freeCellSlots[toPile].x, freeCellSlots[toPile].y, toPile, 2, head.rank, 52);
                    break;

                case 3:
                    foundations[toPile] = (Integer) tableau[fromPile].remove(tableau[fromPile].size() - 1);

                    if (!tableau[fromPile].isEmpty() && head.next != null) {
                        cards.get((Integer) ListUtil.fromEnd(tableau[fromPile], 1)).next = null;
                        head.applyPendingMove();
                    }

                    head = cards.get(foundations[toPile]);
                    head.animateTo(foundationSlots[toPile].x, foundationSlots[toPile].y, toPile, 3, head.rank, 52);
                    break;
            }

        //handling a free cell move
        if (cardWidth == 2) {
            switch (cardHeight) {
                case 0:
                    // An empty column takes the card at row 0.
                    tableau[toPile].add(freeCells[fromPile]);
                    head.animateTo(columnMargin + columnWidth * toPile, tableauTop, toPile, 1, 0, 52);
                    break;

                case 1:
                    if (head.rank + 1 != tail.rank || head.color == tail.color || head.rank == 12) {
                        head.applyPendingMove();
                        return;
                    }

                    targetSize = tableau[toPile].size();
                    tableau[toPile].add(freeCells[fromPile]);
                    head.animateTo(columnMargin + columnWidth * toPile, tableauTop + targetSize * columnSpacing[toPile], toPile, 1, targetSize, 52);
                    break;

                case 2:
                    freeCells[toPile] = freeCells[fromPile];
                    head.animateTo(freeCellSlots[toPile].x, freeCellSlots[toPile].y, toPile, 2, head.rank, 52);
                    break;

                case 3:
                    foundations[toPile] = freeCells[fromPile];
                    head.animateTo(foundationSlots[toPile].x, foundationSlots[toPile].y, toPile, 3, head.rank, 52);
                    break;
            }

            // The source cell is emptied for every target, including a move to another free cell.
            freeCells[fromPile] = -1;
        }

        // A real move re-enables autoPlay after an undo.
        afterUndo = false;

        // The undo record is pushed only when the move was carried out; the early returns above
        // leave the stack untouched.
        final BaseSettings entry = new BaseSettings();
        entry.fromType = cardWidth;
        entry.toType = cardHeight;
        entry.fromPile = fromPile;
        entry.toPile = toPile;
        entry.card = head;

        undoStack.push(entry);
    }

    @Override
    public final void onDropAt(int x, int y) {
        final int realColumn = Math.min(7, x / columnWidth);
        // Free cells exist only for the first four columns, so the search for an empty cell starts
        // at most at index 3.
        final int column = Math.min(3, realColumn);

        //Dropping a held selection
        if (holding) {
            //drop on a column
            if (y > tableauTop) {
                toPile = realColumn;

                if (tableau[toPile].isEmpty())
                    cardHeight = 0;
                else {
                    cardHeight = 1;
                    tail = cards.get((Integer) ListUtil.fromEnd(tableau[toPile], 1));
                }

                finishMove();
            }
            //drop on a foundation
            else if (x > 4 * columnWidth) {
                // The right half of the top row is split into four foundation columns. With
                // columnWidth 175, x = 1000 gives (1000 - 700) / 175 = 1.
                final int foundationIndex = Math.min(3, (x - 4 * columnWidth) / columnWidth);

                onFoundationTouched(foundationIndex);
            } else {
                //Find a free cell and stow the card
                int i = column;
                int tries = 0;

                // Steps through the four cells with wrap-around. Once five steps fail to find an
                // empty cell, the selection is dropped and the card returns.
                while (freeCells[i] != -1) {
                    i++;
                    i %= 4;

                    if (++tries > 5) {
                        clearSelection();
                        head.applyPendingMove();
                        return;
                    }
                }

                // clearSelection inside the loop can end the hold, so the move must not go ahead
                // afterwards.
                if (!holding) return;

                toPile = i;

                cardHeight = 2;
                finishMove();
            }
        }
        //Nothing held: pick up the last card of the touched column
        else {
            if (y > tableauTop && !tableau[realColumn].isEmpty()) {
                head = cards.get((Integer) ListUtil.fromEnd(tableau[realColumn], 1));
                fromPile = realColumn;

                cardWidth = 1;

                head.setSelected(true);
                holding = true;
            }
        }
    }

    public final void autoPlay() {
        // lowestRank ends as the lowest top rank among the foundations, or -1 while any foundation is
        // empty. Only cards at most two ranks above it are played. With an empty foundation, that
        // means only aces and twos.
        int lowestRank = 12;

        for (int i = 0; i < 4; ++i)
            if (foundations[i] < 0) {
                lowestRank = -1;
                break;
            } else if (cards.get(foundations[i]).rank < lowestRank)
                lowestRank = cards.get(foundations[i]).rank;

        //only cards at most two ranks above the lowest foundation are played automatically
        boolean found = false;

        // Free cells are checked before columns, and only the first playable card found is moved.
        for (int i = 0; i < 4; ++i)
            if (freeCells[i] >= 0 && cards.get(freeCells[i]).rank - lowestRank <= 2 && canPlaceCard(freeCells[i], 0)) {
                head = cards.get(freeCells[i]);
                fromPile = i;
                cardWidth = 2;
                found = true;
                break;
            }

        if (!found) {
            for (int i = 0; i < 8; ++i)
                if (!tableau[i].isEmpty() && cards.get((Integer) ListUtil.fromEnd(tableau[i], 1)).rank - lowestRank <= 2 && canPlaceCard((Integer) ListUtil.fromEnd(tableau[i], 1), 0)) {
                    head = cards.get((Integer) ListUtil.fromEnd(tableau[i], 1));
                    fromPile = i;
                    cardWidth = 1;
                    found = true;
                    break;
                }
        }

        if (!found) return;

        cardHeight = 3;
        finishMove();
    }

    public final void highlightPlayable() {
        // topRank holds the top rank per suit, indexed by suit - 1, or -1 when that suit has no
        // foundation. For each suit, the next two ranks (an ace and a two when empty) get
        // highlighted unless already on a foundation. The index i * 13 + rank relies on the card
        // id layout.
        final int topRank[] = {-1, -1, -1, -1};

        for (int i = 0; i < 4; ++i)
            if (foundations[i] >= 0) {
                topRank[cards.get(foundations[i]).suit - 1] = cards.get(foundations[i]).rank;

                if (cards.get(foundations[i]).hinted)
                    cards.get(foundations[i]).hinted = false;
            }

        for (int i = 0; i < 4; ++i)
            for (int j = 1; j <= 2; ++j)
                if (topRank[i] + j <= 12 && cards.get(i * 13 + topRank[i] + j).pileKind != 3 && !cards.get(i * 13 + topRank[i] + j).hinted)
                    cards.get(i * 13 + topRank[i] + j).hinted = true;
    }

    public final void updateCounters() {
        //Count of free cell slots plus one
        moveCount = 1;

        for (int i = 0; i < 4; ++i)
            if (freeCells[i] == -1) ++moveCount;

        //Count of empty tableau slots(columns)
        int emptyColumns = 0;

        for (int i = 0; i < 8; ++i) {
            if (tableau[i].isEmpty())
                ++emptyColumns;
        }

        // Each empty column multiplies capacity. With 2 empty free cells and 1 empty column,
        // moveCount = 3, emptyMoveCount = 3 * 3 = 3, and moveCount becomes 3 + 3 = 6. A run going
        // into an empty column may hold at most emptyMoveCount cards; a run going onto a card may
        // hold at most moveCount.
        emptyMoveCount = emptyColumns * moveCount;
        moveCount += emptyMoveCount;

        moveCounter.timerOrText = String.valueOf(moveCount);
        moveCounter.label.post(new UiUpdater(moveCounter, 0));

        emptyColumnCounter.timerOrText = String.valueOf(emptyMoveCount);
        emptyColumnCounter.label.post(new UiUpdater(emptyColumnCounter, 0));
    }

    /**
     * Searches the foundations starting at the given one and wrapping around. As a side effect
     * it stores the matching foundation in toPile, which finishMove then uses as the target.
     */
    public final boolean canPlaceCard(int cardId, int foundation) {
        //Check card for Aceness, in which case it has to go onto an empty foundation
        if (cards.get(cardId).rank == 0) {
            // An ace takes the first empty foundation at or after the given one.
            while (foundations[foundation] > -1)
                if (++foundation > 3) foundation = 0;
        } else {
            // Both searches below share a budget of five steps, so a suit with no started
            // foundation gives false instead of cycling forever.
            int tries = 5;

            //find a foundation that has been started
            while (foundations[foundation] < 0) {
                if (++foundation > 3) foundation = 0;

                if (--tries == 0) return false;
            }

            //look for the started foundation of the same suit
            while (cards.get(cardId).suit != cards.get(foundations[foundation]).suit) {
                do {
                    if (++foundation > 3) foundation = 0;
                } while (foundations[foundation] < 0);

                if (--tries == 0) return false;
            }

            //Make sure that the card continues the foundation sequence
            if (cards.get(cardId).rank != cards.get(foundations[foundation]).rank + 1) return false;
        }

        toPile = foundation;

        return true;
    }

    public final void refreshBoard() {
        int size;

        //tableau columns
        for (int i = 0; i < 8; ++i) {
            size = tableau[i].size();
            int row = tableauTop;
            final int left = columnMargin + columnWidth * i;

            if (size > 0)
                for (int j = 0; j < size; j++) {
                    cards.get((Integer) tableau[i].get(j)).resetAt(left, row, true, j);
                    cards.get((Integer) tableau[i].get(j)).setPile(i);
                    row += columnSpacing[i];
                }

            linkColumnCards(i);
        }

        for (int i = 0; i < 4; ++i) {
            //free cells
            if (freeCells[i] >= 0) {
                cards.get(freeCells[i]).resetAt(freeCellSlots[i].x, freeCellSlots[i].y, true, cards.get(freeCells[i]).rank);
                cards.get(freeCells[i]).setPile(i, 2);
                cards.get(freeCells[i]).next = null;
            }

            //foundations
            if (foundations[i] >= 0) {
                cards.get(foundations[i]).resetAt(foundationSlots[i].x, foundationSlots[i].y, true, cards.get(foundations[i]).rank);
                cards.get(foundations[i]).setPile(i, 3);
                cards.get(foundations[i]).next = null;
            }
        }

        // The board was rebuilt from stored state, so the old undo history no longer applies.
        undoStack.clear();

        messageBox.setState(4);

        animationCount = 0;
        updateCounters();
        highlightPlayable();
        holding = false;
        afterUndo = false;
        dirty = true;

        if (!blocked) autoPlay();
    }

    @Override
    public final void startNewGame(Object data) {
        super.startNewGame(data);

        for (int i = 0; i < 4; ++i) {
            foundations[i] = -1;
            freeCells[i] = -1;
        }

        final boolean used[] = new boolean[52];

        for (int i = 0; i < 52; ++i)
            used[i] = false;

        //deal 7 cards to the first four columns and 6 to the rest
        final Random random = new Random();

        // Deals 7 cards to each of the first four columns and 6 to the rest, 52 in all. Linear
        // probing past used ids keeps every id unique.
        for (int i = 0; i < 8; ++i) {
            columnSpacing[i] = spacing;
            tableau[i].clear();

            final int count = i < 4 ? 7 : 6;

            for (int j = 0; j < count; ++j) {
                int cardId = random.nextInt(51);

                while (used[cardId])
                    if (++cardId > 51) cardId = 0;

                tableau[i].add(cardId);
                used[cardId] = true;
            }

            // The deal is kept so retryGame can restart the same game.
            initialTableau[i].clear();
            initialTableau[i].addAll(tableau[i]);
        }

        gameInProgress = true;
        refreshBoard();
    }

    @Override
    public final void retryGame() {
        // Restarting needs a dealt game, which startNewGame marks with gameInProgress.
        if (!gameInProgress) return;

        super.retryGame();

        for (int i = 0; i < 4; ++i) {
            freeCells[i] = -1;
            foundations[i] = -1;
        }

        for (int i = 0; i < 8; ++i) {
            columnSpacing[i] = spacing;

            tableau[i].clear();

            tableau[i].addAll(initialTableau[i]);
        }

        refreshBoard();
    }

    @Override
    public final void drawOverlay(Canvas canvas, Paint paint) {
        for (int i = 0; i < 4; i++) {
            freeCellSlots[i].draw(canvas, paint);
            foundationSlots[i].draw(canvas, paint);
        }

        //rebuild the drawing order after cards have moved
        if (dirty) {
            drawOrder.clear();

            for (int i = 0; i < 52; i++)
                drawOrder.add(new IntPair(cards.get(i).drawOrder, i));

            Collections.sort(drawOrder, drawOrderComparator);
            dirty = false;
        }

        for (IntPair entry : drawOrder)
            cards.get(entry.index).draw(canvas, paint);

        messageBox.draw(canvas);
    }

    @Override
    public final void saveGame() {
        // The four objects must be written in the same order restoreOrDeal reads them.
        final String filename = "freecell_save.dat";
        ObjectOutputStream oos = null;

        try {
            //attempt to open file, write data into it
            oos = new ObjectOutputStream(new FileOutputStream(new File(activity.getFilesDir(), filename)));

            //write data into file
            oos.writeObject(freeCells);
            oos.writeObject(foundations);
            oos.writeObject(tableau);
            oos.writeObject(columnSpacing);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (oos != null) oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void restoreOrDeal(Object data) {
        //If there is no usable saved game, proceed to a fresh game immediately
        final String filename = "freecell_save.dat";
        ObjectInputStream ois = null;
        boolean exceptionThrown = false;
        int finishedSlots = 0;

        try {
            //attempt to open file and read from it
            ois = new ObjectInputStream(new FileInputStream(new File(activity.getFilesDir(), filename)));

            freeCells = (int[]) ois.readObject();
            foundations = (int[]) ois.readObject();
            tableau = (ArrayList[]) ois.readObject();
            columnSpacing = (int[]) ois.readObject();

        } catch (ClassNotFoundException | ClassCastException | IOException e) {
            exceptionThrown = true;

            e.printStackTrace();
        } finally {
            //clean up when done
            try {
                if (ois != null) ois.close();
            } catch (IOException e) {
                exceptionThrown = true;
                e.printStackTrace();
            }
        }

        // An unreadable save is deleted and a new game is dealt. The same happens when a finished
        // game was saved.
        if (exceptionThrown) {
            final File file = new File(activity.getFilesDir(), filename);

            file.delete();
            startNewGame(null);

            return;
        }

        for (int i = 0; i < 4; ++i)
            if (foundations[i] >= 0 && cards.get(foundations[i]).rank == 12)
                finishedSlots++;

        //If there are already four finished stacks, start a new game
        if (finishedSlots == 4)
            startNewGame(null);
        else refreshBoard();
    }

    /**
     * Links run upward from the bottom card only while each card is one rank higher and of the
     * other colour than the one below. After the first break, every card above stays unlinked, so
     * a chain of next always ends at the bottom card.
     */
    public final void linkColumnCards(int col) {
        if (tableau[col].isEmpty()) return;

        int size = tableau[col].size();
        boolean linked = true;

        cards.get((Integer) ListUtil.fromEnd(tableau[col], 1)).next = null;

        //link each card to the one below it while they form a descending sequence of alternating colours
        if (size > 1)
            for (int i = size - 2; i >= 0; i--) {
                final CardSprite upper = cards.get((Integer) tableau[col].get(i));
                final CardSprite lower = cards.get((Integer) tableau[col].get(i + 1));

                if (linked && upper.rank == lower.rank + 1 && upper.color != lower.color)
                    upper.next = lower;
                else {
                    upper.next = null;
                    linked = false;
                }
            }
    }

    public final void layoutColumn(int col) {
        final int top = tableauTop;
        final int left = columnMargin;
        final int cardCount = tableau[col].size();

        // A column of one card or none keeps its spacing.
        if (cardCount > 1) {
            // Columns 0 to 4 lose buttonSize plus 10 px from the usable height.
            final int bottomMargin = col < 5 ? buttonSize + 10 : 0;
            int y = top;

            // Spacing is recalculated when the column's height misses the space available by more
            // than 10 px either way. It is capped at spacing so short columns don't spread out.
            // With viewHeight 900, column 6, tableauTop 205, originY 137 and 20 cards: (900 - 205 -
            // 137) / 19 = 29.
            if (originY + columnSpacing[col] * (cardCount - 1) > viewHeight - bottomMargin - top - 10 || originY + columnSpacing[col] * (cardCount - 1) < viewHeight - bottomMargin - top + 10)
                columnSpacing[col] = Math.min((viewHeight - bottomMargin - top - originY) / (cardCount - 1), spacing);

            for (int i = 0; i < cardCount; i++) {
                cards.get((Integer) tableau[col].get(i)).moveTo(left + col * columnWidth, y);
                y += columnSpacing[col];
            }
        }
    }

    /**
     * Ends a hold and unmarks the head card. It does nothing when nothing is held.
     */
    public final void clearSelection() {
        if (holding) {
            head.setSelected(false);
            holding = false;
        }
    }
}
