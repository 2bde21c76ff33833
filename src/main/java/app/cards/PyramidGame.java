/*
 * Runs a pyramid solitaire game over 52 card sprites, each addressed by its index in cards. The
 * pyramid rows, stock, waste top, fan and removed pile all store those indices, and -1 marks a
 * cleared pyramid slot. Taps reach onCardTouched, onReserveCardTouched or onStockTouched. These
 * set head as the selected card and tail as its partner, and tryMatchPair or removePairedCards
 * then change the piles and push a MoveRecord2 onto moveHistory for undo. onIdle and onAnimStep
 * carry out steps deferred by earlier calls, such as finishing a pair. saveGame and restoreOrDeal
 * write and read the same fields in the same order, and layoutCards rebuilds every sprite position
 * from the piles.
 */
package app.cards;

import android.content.res.Resources;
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
import java.util.Iterator;
import java.util.Random;
import java.util.Stack;

import obvirel.bestcardslite.R;

/**
 * This is pyramid solitaire over 52 CardSprite entries addressed by index 0 to 51. Piles hold
 * those indices, and -1 in a pyramid row marks a cleared slot. A card pairs with another when
 * their value fields sum to 13.
 */
public final class PyramidGame extends GameLogic {
    /**
     * Vertical distance between fanned cards. resetState sets it to spacing, saveGame stores it,
     * and onIdle shrinks it so the whole fan fits above the buttons.
     */
    public int fanStep;
    /**
     * True while head is highlighted as the first card of a possible pair. deselectCard clears it
     * but leaves head set.
     */
    public boolean cardSelected;
    /**
     * The 52 sprites in drawable order. Every pile stores positions in this list, so
     * cards.get(index) turns a pile entry into its sprite.
     */
    public final ArrayList cards;
    /**
     * Index of the face-up card beside the stock, or -1 when there is none.
     */
    public int wasteTop;
    public final int fanX;
    /**
     * Its offsets anchor the face-down stock, the waste spot one card plus cardGap to the right,
     * and the stock counter.
     */
    public final CardSprite2 stockSlot;
    /**
     * Top-left slot that removed cards animate to and are laid out on.
     */
    public final CellSprite removedSlot;
    /**
     * Points scored per removal. removePairedCards calls addBonus(2) on it whenever a pyramid row
     * becomes empty.
     */
    public final ScoreCounter bonusCounter;
    public final ScoreCounter scoreCounter;
    public final int fanTop;
    public final PyramidTimer time;
    public final int cardInset;
    /**
     * Stage of an undo that restores a pair. undo sets 2, onAnimStep turns 2 into 1 after jumping
     * the source card onto its partner, and onIdle at 1 resets it to 0 and undoes the rebuilt
     * record.
     */
    public int pendingStep;
    public final TextBadge stockCounter;
    /**
     * Pile kinds of head and tail: 1 pyramid, 2 waste, 6 fan, and -1 for none. Kind 4 appears only
     * in records made by onStockTouched.
     */
    public int sourceKind, targetKind;
    /**
     * Set by tryMatchPair after a match, so that the next onIdle calls removePairedCards instead
     * of doing its usual work.
     */
    public boolean pairPending;
    public final MessageBox statusBar;
    /**
     * Seven rows of card indices. Row r has r + 1 slots, except the last row, which has 6 or 7 by
     * settings. A cleared slot keeps its place as -1, so the slot positions used for layout and
     * covering never shift.
     */
    public ArrayList[] pyramidRows;
    /**
     * Copy of the dealt rows, which retryGame uses to replay the same deal.
     */
    public final ArrayList[] pyramidRowsBackup;
    /**
     * stock holds face-down cards with the next one on top. fannedCards holds earlier waste cards
     * pushed aside, with the top card last. removedCards lists every cleared card in removal
     * order, so 52 entries means a win.
     */
    public Stack stock, fannedCards, removedCards;
    /**
     * Partner cards waiting for onAnimStep to animate them to removedSlot, one per call.
     */
    public final Stack flyingCards;
    /**
     * Stock order at the deal, pushed back in the same order by retryGame.
     */
    public final ArrayList initialStock;
    /**
     * Once true, onTouch ignores input and onUnblocked does not restart the timer.
     */
    public boolean gameOver;
    public final int topMargin;
    public final int pyramidCenterX;
    public final int cardGap;
    /**
     * MoveRecord2 entries for undo. A pair adds two entries, one from tryMatchPair and one from
     * removePairedCards. The history is cleared on a new deal, a restore, a retry and at game end.
     */
    public final Stack moveHistory;

    public PyramidGame(BaseGameActivity activity, int width, int height) {
        super(activity);
        cards = new ArrayList();
        pyramidRows = new ArrayList[7];
        pyramidRowsBackup = new ArrayList[7];
        stock = new Stack();
        fannedCards = new Stack();
        removedCards = new Stack();
        flyingCards = new Stack();
        initialStock = new ArrayList();
        moveHistory = new Stack();

        viewWidth = width;

        Resources res = activity.getResources();
        viewHeight = height;
        // With a width of 840 this gives cardWidth 60, cardHeight 82, spacing 32 and hiddenStep
        // 10.
        cardWidth = viewWidth / 14;
        cardHeight = (int) (1.37 * cardWidth);
        spacing = 2 * cardHeight / 5;
        hiddenStep = cardHeight / 8;
        // cardWidth * 3 / 2 / 2 is three quarters of a card, so the gap is about a quarter card.
        // With cardWidth 60 it is 45 - 30 = 15.
        cardGap = cardWidth * 3 / 2 / 2 - cardWidth / 2;
        // The pyramid is centred at three sevenths of the width, leaving the right side for the
        // fan column at fanX.
        pyramidCenterX = viewWidth * 3 / 7;
        // With cardHeight 82 this is 27, and cardInset and fanTop reuse it.
        topMargin = cardHeight / 3;
        cardInset = topMargin;
        fanTop = cardInset;
        // The fan column hugs the right edge: with width 840 it is 840 - 27 - 60 = 753.
        fanX = viewWidth - cardInset - cardWidth;
        fanStep = spacing;
        gameInProgress = false;
        // The drawables run suit by suit, 13 per suit. Index a * 13 + b gets value b + 1, so value
        // 13 is the last card of each suit.
        int[] cardDrawables = new int[]{R.drawable.chervia, R.drawable.chervi2, R.drawable.chervi3, R.drawable.chervi4, R.drawable.chervi5, R.drawable.chervi6, R.drawable.chervi7, R.drawable.chervi8, R.drawable.chervi9, R.drawable.chervi10, R.drawable.chervij, R.drawable.cherviq, R.drawable.chervik, R.drawable.bubnia, R.drawable.bubni2, R.drawable.bubni3, R.drawable.bubni4, R.drawable.bubni5, R.drawable.bubni6, R.drawable.bubni7, R.drawable.bubni8, R.drawable.bubni9, R.drawable.bubni10, R.drawable.bubnij, R.drawable.bubniq, R.drawable.bubnik, R.drawable.pikia, R.drawable.piki2, R.drawable.piki3, R.drawable.piki4, R.drawable.piki5, R.drawable.piki6, R.drawable.piki7, R.drawable.piki8, R.drawable.piki9, R.drawable.piki10, R.drawable.pikij, R.drawable.pikiq, R.drawable.pikik, R.drawable.krestia, R.drawable.kresti2, R.drawable.kresti3, R.drawable.kresti4, R.drawable.kresti5, R.drawable.kresti6, R.drawable.kresti7, R.drawable.kresti8, R.drawable.kresti9, R.drawable.kresti10, R.drawable.krestij, R.drawable.krestiq, R.drawable.krestik};
        stockSlot = new CardSprite2(activity, cardWidth, cardHeight);
        // Two cards and two gaps left of the fan. With the numbers above this is 753 - 120 - 30 =
        // 603, which puts the waste at 603 + 60 + 15 = 678, ending 15 before the fan.
        stockSlot.offsetX = fanX - 2 * cardWidth - 2 * cardGap;
        stockSlot.offsetY = fanTop;
        stockSlot.flipped = false;
        removedSlot = new CellSprite(activity, cardWidth, cardHeight);
        removedSlot.x = fanTop;
        removedSlot.y = fanTop;
        for (int a = 0; a < 7; a++) {
            pyramidRows[a] = new ArrayList();
            pyramidRowsBackup[a] = new ArrayList();
        }

        CardBitmaps.loadBitmaps(activity, cardWidth, cardHeight);
        // Builds one scaled sprite per drawable, in the same order, so position a * 13 + b in
        // cards matches cardDrawables.
        for (int a = 0; a < 4; a++) {
            for (int b = 0; b < 13; b++) {
                Bitmap bitmap = BitmapFactory.decodeResource(res, cardDrawables[a * 13 + b]);
                bitmap = Bitmap.createScaledBitmap(bitmap, cardWidth, cardHeight, true);
                CardSprite card = new CardSprite(this, bitmap, a * 13 + b, b, a + 1);
                card.value = b + 1;
                cards.add(card);
            }
        }

        bonusCounter = new ScoreCounter((TextView) activity.findViewById(R.id.bonusShower), handler, 0);
        bonusCounter.showLabel();
        scoreCounter = new ScoreCounter((TextView) activity.findViewById(R.id.scoreShower), handler, 1);
        scoreCounter.showLabel();
        time = new PyramidTimer((TextView) activity.findViewById(R.id.timeShower), handler, scoreCounter, bonusCounter);
        // The counter text is centred on the stock slot and sized from cardHeight.
        stockCounter = new TextBadge(stockSlot.offsetX + cardWidth / 2, stockSlot.offsetY + cardHeight / 2, cardHeight);
        statusBar = new MessageBox(activity, viewWidth / 2, viewHeight / 2, viewHeight / 14);
    }

    /**
     * This clears only the highlight. head stays set because tryMatchPair and
     * removePairedCards still read it after calling this.
     */
    public final void deselectCard() {
        if (cardSelected) {
            head.setSelected(false);
            cardSelected = false;
        }
    }

    /**
     * Handles a tap on a pyramid card (kind 1) or a fan card (kind 6). With nothing selected, a
     * free card becomes head and a king is removed at once. With a selection, a free card other
     * than head becomes tail and is tried as a partner. Tapping head or a covered card cancels the
     * selection, and any other kind is ignored.
     */
    @Override
    public final void onCardTouched(CardSprite card) {
        if (cardSelected) {
            if (card.pileKind == 1) {
                targetKind = 1;
                tail = card;
                // With setting 0 the last row has 6 cards, like row 5, so it does not cover row 5
                // and only rows 0 to 4 can be covered. With 7 cards it covers row 5, so the limit
                // is 6. Slot i of row r is covered by slots i and i + 1 of row r + 1.
                int limit = (((Integer) settings).intValue() == 0 ? 5 : 6);
                int row = card.pileIndex;
                // cardId is used throughout as the card's index in cards.
                int slot = pyramidRows[row].indexOf(card.cardId);
                // a pyramid card is free when both cards covering it are gone
                if (tail != head && (row >= limit || (Integer) pyramidRows[row + 1].get(slot) < 0 && (Integer) pyramidRows[row + 1].get(slot + 1) < 0)) {
                    tryMatchPair();
                    return;
                }
            } else if (card.pileKind == 6) {
                targetKind = 6;
                // A tap on any fan card stands for the fan's top card, since only that one can be
                // played.
                tail = (CardSprite) cards.get((Integer) fannedCards.lastElement());
                if (tail != head) {
                    tryMatchPair();
                    return;
                }
            } else {
                return;
            }

            // Reached when the tapped card is head itself or is covered. The selection is dropped
            // and head.applyPendingMove is run.
            deselectCard();
            head.applyPendingMove();
        } else {
            if (card.pileKind == 1) {
                int limit = (((Integer) settings).intValue() == 0 ? 5 : 6);
                int row = card.pileIndex;
                int slot = pyramidRows[row].indexOf(card.cardId);
                // A covered card is ignored and nothing becomes selected.
                if (row < limit && ((Integer) pyramidRows[row + 1].get(slot) >= 0 || (Integer) pyramidRows[row + 1].get(slot + 1) >= 0)) {
                    return;
                }
                sourceKind = 1;
                head = card;
                head.setSelected(true);
                cardSelected = true;
            } else if (card.pileKind == 6) {
                sourceKind = 6;
                // The top fan card is selected whichever fan card was tapped.
                head = (CardSprite) cards.get((Integer) fannedCards.lastElement());
                head.setSelected(true);
                cardSelected = true;
            }

            // a king is removed on its own
            if (head.value == 13) {
                // A null tail tells removePairedCards that a single card is leaving, which
                // doubles the points.
                tail = null;
                removePairedCards();
            }
        }

    }

    @Override
    public final void restoreOrDeal(Object newSettings) {
        // This restores the game from the save file in the same order saveGame writes it. An
        // unreadable file is deleted and a new deal is made. A saved game with all 52 cards
        // removed also starts a new deal.
        boolean corrupted = false;
        try {
            FileInputStream fis = new FileInputStream(new File(activity.getFilesDir(), "pyramid_save.dat"));
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // settings is read first because the later code casts it to Integer to know the
                // last row's size.
                settings = ois.readObject();
                pyramidRows = (ArrayList[]) ois.readObject();
                stock = (Stack) ois.readObject();
                wasteTop = ois.readInt();
                fannedCards = (Stack) ois.readObject();
                removedCards = (Stack) ois.readObject();
                // The elapsed time is restored before the timer is restarted further down.
                time.lastTick = ois.readLong();
                time.handler.post(new UiUpdater(time, 7));
                scoreCounter.setScore(ois.readInt());
                bonusCounter.setScore(ois.readInt());
                fanStep = ois.readInt();
            } finally {
                fis.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            corrupted = true;
        }

        if (corrupted) {
            new File(activity.getFilesDir(), "pyramid_save.dat").delete();
            startNewGame(newSettings);
        } else if (removedCards.size() == 52) {
            startNewGame(newSettings);
        } else {
            // Selection, deferred steps and undo history are not saved, so they start empty after
            // a restore.
            cardSelected = false;
            fromPile = -1;
            toPile = -1;

            head = null;
            tail = null;
            sourceKind = -1;
            targetKind = -1;
            stockCounter.count = stock.size();
            stockCounter.visible = true;
            animationCount = 0;
            moveHistory.clear();
            layoutCards();
            time.start();
            // A blocked view stops the timer again right away; onUnblocked starts it later.
            if (blocked) {
                time.cancelTimer();
            }

            gameOver = false;
            statusBar.setState(4);
            // A restored game with an empty stock and no playable pair ends here at once.
            checkEndOfGame();
        }
    }

    /**
     * The first branch finishes a pair after its jump animation settles. The pendingStep 1 branch
     * turns the top record into a one-card record whose scoreDelta of -100 cancels the +100 that
     * undo adds, then undoes it at no score cost (-100 + 100 = 0).
     */
    @Override
    public final void onIdle() {
        stockCounter.visible = true;
        // tryMatchPair set this after starting head's move onto its partner, so the pair is
        // removed only after that move has settled.
        if (pairPending) {
            pairPending = false;
            removePairedCards();
        } else {
            if (pendingStep == 1) {
                pendingStep = 0;
                MoveRecord2 move = (MoveRecord2) moveHistory.pop();
                move.targetCard = -1;
                move.scoreDelta = -100;
                move.bonusDelta = 0;
                moveHistory.push(move);
                undo();
            } else {
                checkEndOfGame();
                // The fan is refitted only when it has at least two cards, since maxOffset below
                // is a divisor.
                int fanCount = fannedCards.size();
                if (fanCount > 1) {
                    int bottom = viewHeight - (activity.buttonSize + 10);
                    int maxOffset = fanCount - 1;
                    int fanHeight = fanStep * maxOffset + cardHeight;
                    int stepY = fanTop;
                    int available = bottom - stepY;
                    // refit the fan step to the space above the buttons
                    if (fanHeight > available - 10 || fanHeight < available + 10) {
                        // Example: viewHeight 500 and buttonSize 60 give bottom 430 and available
                        // 430 - 27 = 403. Ten cards give (403 - 82) / 9 = 35, which is capped at
                        // spacing 32. Twenty cards give 321 / 19 = 16.
                        fanStep = Math.min((available - cardHeight) / maxOffset, spacing);
                    }

                    // Every fan card is moved to its offset under the new step, top card last.
                    Iterator<Integer> iter = fannedCards.iterator();

                    while (iter.hasNext()) {
                        int cardIndex = iter.next();
                        ((CardSprite) cards.get(cardIndex)).moveTo(fanX, stepY);
                        stepY += fanStep;
                    }
                }

                // Clearing the kinds here ends the previous tap sequence.
                sourceKind = -1;
                targetKind = -1;
            }
        }
    }

    /**
     * While a card is selected, looks for another pyramid, fan or waste card under (x, y),
     * skipping head. Within each scan the last match is kept, so a lower pyramid row wins where
     * cards overlap. The hit card receives touch(x, y) as if tapped, and a miss cancels the
     * selection.
     */
    @Override
    public final void onDropAt(int x, int y) {
        if (cardSelected) {
            CardSprite card = null;
            int cardIndex;
            CardSprite target;
            Iterator<Integer> iter;
            for (int row = 0; row < 7; ++row) {
                iter = pyramidRows[row].iterator();
                while (iter.hasNext()) {
                    cardIndex = iter.next();
                    if (cardIndex >= 0) {
                        target = (CardSprite) cards.get(cardIndex);
                        if (target != head && x >= target.getPosition().x && x <= target.getPosition().x + cardWidth && y >= target.getPosition().y && y <= target.getPosition().y + cardHeight) {
                            card = target;
                        }
                    }
                }
            }

            if (card == null) {
                iter = fannedCards.iterator();

                while (iter.hasNext()) {
                    cardIndex = iter.next();
                    if (cardIndex >= 0) {
                        target = (CardSprite) cards.get(cardIndex);
                        if (target != head && x >= target.getPosition().x && x <= target.getPosition().x + cardWidth && y >= target.getPosition().y && y <= target.getPosition().y + cardHeight) {
                            card = target;
                        }
                    }
                }
            }

            // The waste card is checked last, only after the pyramid and fan give no hit.
            if (card == null && wasteTop >= 0) {
                target = (CardSprite) cards.get(wasteTop);
                if (target != head && x >= target.getPosition().x && x <= target.getPosition().x + cardWidth && y >= target.getPosition().y && y <= target.getPosition().y + cardHeight) {
                    card = target;
                }
            }

            if (card != null) {
                card.touch(x, y);
            } else {
                deselectCard();
                head.applyPendingMove();
            }

        }
    }

    /**
     * The timer pauses while the view is blocked and resumes on unblock unless the game has ended.
     */
    @Override
    public final void onBlocked() {
        time.cancelTimer();
    }

    @Override
    public final void onUnblocked() {
        if (!gameOver) {
            time.start();
        }
    }

    @Override
    public final void startNewGame(Object newSettings) {
        super.startNewGame(newSettings);
        // This deals a new game. newSettings picks the last row's size. The dealt rows
        // and stock are also copied aside so retryGame can replay the same deal.
        boolean[] used = new boolean[52];

        int count;
        for (count = 0; count < 52; ++count) {
            used[count] = false;
        }

        Random rand = new Random();
        int dealt = 0;

        int row, card;
        for (row = 0; row < 7; ++row) {
            pyramidRows[row].clear();
            pyramidRowsBackup[row].clear();
            // Rows 0 to 5 hold 1 to 6 cards and row 6 holds 6 or 7, so 27 or 28 cards are dealt.
            int rowSize = row < 6 ? row + 1 : ((Integer) newSettings).intValue() == 0 ? 6 : 7;
            dealt += rowSize;

            for (card = 0; card < rowSize; ++card) {
                // The start index is 0 to 51. The forward probe moves past used cards and wraps
                // from 51 to 0, so every unused card stays reachable.
                int r = rand.nextInt(52);

                // probe forward to the next unused card
                while (used[r]) {
                    if (++r > 51) {
                        r = 0;
                    }
                }

                pyramidRows[row].add(r);
                pyramidRowsBackup[row].add(r);
                used[r] = true;
            }
        }

        stock.clear();
        initialStock.clear();
        // The stock takes the rest: 25 or 24 cards.
        count = 52 - dealt;

        for (row = 0; row < count; ++row) {
            card = rand.nextInt(52);
            // Each stock card probes from a random start in a randomly chosen direction, wrapping
            // at both ends, so it always finds an unused card.
            boolean forward = rand.nextInt(20) > 10 ? true : false;

            while (used[card]) {
                if (forward) {
                    if (++card > 51) {
                        card = 0;
                    }
                } else if (--card < 0) {
                    card = 51;
                }
            }

            // The last card pushed ends on top and is the first that onStockTouched deals.
            stock.push(card);
            initialStock.add(card);
            used[card] = true;
        }

        wasteTop = -1;
        removedCards.clear();
        flyingCards.clear();
        fannedCards.clear();
        // gameInProgress lets retryGame replay this deal. checkEndOfGame clears it when a game ends.
        gameInProgress = true;
        // resetState lays out the new piles, clears scores and history, and restarts the timer.
        resetState();
    }

    @Override
    public final void drawOverlay(Canvas canvas, Paint paint) {
        removedSlot.draw(canvas, paint);
        stockSlot.draw(canvas, paint);
        // When dirty, the draw order is rebuilt by sorting (drawOrder, index) pairs with the
        // comparator in drawOrderComparator. The list in drawOrder is reused between frames.
        if (dirty) {
            drawOrder.clear();

            for (int i = 0; i < 52; ++i) {
                drawOrder.add(new IntPair(((CardSprite) cards.get(i)).drawOrder, i));
            }

            Collections.sort(drawOrder, drawOrderComparator);
            dirty = false;
        }

        // Sprites are drawn in sorted order, so later entries paint over earlier ones.
        for (IntPair entry : drawOrder) {
            ((CardSprite) cards.get(entry.index)).draw(canvas, paint);
        }

        // onStockTouched and undo hide the count while a card moves, and onIdle shows it again.
        if (stockCounter.visible && stockCounter.count != 0) {
            stockCounter.textPainter.drawCentered(String.valueOf(stockCounter.count), canvas, stockCounter.textPaint, stockCounter.x, stockCounter.y);
        }

        statusBar.draw(canvas);
    }

    /**
     * Action 0 picks the card under the point and taps it, action 1 ends its drag, and action 2
     * drags it to the point.
     */
    @Override
    public final void onTouch(Triplet touch) {
        if (gameOver) return;

        int action = touch.action;
        int x = touch.x;
        int y = touch.y;

        if (action == 0) {
            // find the card under the touch point
            this.dragCard = null;
            Iterator<Integer> iter;
            int cardIndex;
            CardSprite card;

            // Check pyramid positions first (rows 0..6)
            for (int row = 0; row < 7; ++row) {
                // As in onDropAt, the last overlapping match is kept, so a lower row wins over the
                // card it overlaps.
                iter = pyramidRows[row].iterator();
                while (iter.hasNext()) {
                    cardIndex = iter.next();
                    if (cardIndex >= 0) {
                        card = (CardSprite) cards.get(cardIndex);
                        if (x >= card.getPosition().x && x <= card.getPosition().x + cardWidth && y >= card.getPosition().y && y <= card.getPosition().y + cardHeight) {
                            this.dragCard = card;
                        }
                    }
                }
            }

            // Check stock pile
            if (this.dragCard == null) {
                // All stock cards share one position, so a hit keeps the last card iterated, which
                // is the top of the stack.
                iter = stock.iterator();
                while (iter.hasNext()) {
                    cardIndex = iter.next();
                    if (cardIndex >= 0) {
                        card = (CardSprite) cards.get(cardIndex);
                        if (x >= card.getPosition().x && x <= card.getPosition().x + cardWidth && y >= card.getPosition().y && y <= card.getPosition().y + cardHeight) {
                            this.dragCard = card;
                        }
                    }
                }
            }

            // Check fanned cards
            if (this.dragCard == null) {
                iter = fannedCards.iterator();
                while (iter.hasNext()) {
                    cardIndex = iter.next();
                    if (cardIndex >= 0) {
                        card = (CardSprite) cards.get(cardIndex);
                        if (x >= card.getPosition().x && x <= card.getPosition().x + cardWidth && y >= card.getPosition().y && y <= card.getPosition().y + cardHeight) {
                            this.dragCard = card;
                        }
                    }
                }
            }

            // Check waste pile top card
            if (this.dragCard == null && wasteTop >= 0) {
                card = (CardSprite) cards.get(wasteTop);
                if (x >= card.getPosition().x && x <= card.getPosition().x + cardWidth && y >= card.getPosition().y && y <= card.getPosition().y + cardHeight) {
                    this.dragCard = card;
                }
            }

            if (this.dragCard != null) {
                // A press more than 250 ms after the previous one calls touch; a quicker one calls
                // doubleTap.
                if (System.currentTimeMillis() - lastTouchTime > 250L) {
                    this.dragCard.touch(x, y);
                } else {
                    this.dragCard.doubleTap();
                }
                lastTouchTime = System.currentTimeMillis();
            } else {
                // A press on no card goes to onDropAt, which cancels a selection when nothing else
                // is under the point.
                onDropAt(x, y);
            }
        } else if (action == 1) {
            if (this.dragCard != null) {
                this.dragCard.endDrag();
                this.dragCard = null;
            }
        } else if (action == 2) {
            if (this.dragCard != null) {
                this.dragCard.drag(x, y);
            }
        }

    }

    /**
     * Deals the stock's top card to the waste, pushing any previous waste card onto the fan. The
     * record stores the new waste card as sourceCard, the old one (or -1) as targetCard, and kind
     * 4, so undo can reverse both moves.
     */
    @Override
    public final void onStockTouched() {
        deselectCard();
        MoveRecord2 record = new MoveRecord2();
        record.targetCard = wasteTop;
        record.sourceKind = 4;
        if (wasteTop >= 0) {
            fannedCards.push(wasteTop);
            int last = fannedCards.size();
            ((CardSprite) cards.get(wasteTop)).animateTo(fanX, fanTop + fanStep * (last - 1), 0, 6, last, 52);
        }

        record.sourceCard = wasteTop = (Integer) stock.pop();
        moveHistory.push(record);
        CardSprite card = (CardSprite) cards.get(wasteTop);
        // The waste spot is one card plus cardGap right of the stock slot, the same spot that
        // layoutCards and undo use.
        card.jumpTo(stockSlot.offsetX + cardWidth + cardGap, stockSlot.offsetY, 52);
        card.flipToFace();
        stockCounter.visible = false;
        stockCounter.count = stock.size();
    }

    // Undoes the last recorded move.
    @Override
    public final void undo() {
        if (!moveHistory.isEmpty()) {
            deselectCard();
            MoveRecord2 move = (MoveRecord2) moveHistory.pop();

            // An undo takes back the move's own points plus 100 more. Example: a pair scored with
            // bonus 50 recorded +50, so undoing it subtracts 150.
            scoreCounter.subtract(move.scoreDelta + 100);
            bonusCounter.subtract(move.bonusDelta);
            CardSprite card = (CardSprite) cards.get(move.sourceCard);
            // 6 is the size of the last row with setting 0, which keeps this default in the
            // branches below.
            int rowSize = 6;

            // Pile kind 3 marks a card in the removed pile, so this branch undoes a removal. With a
            // target card, only the target is restored here.
            if (card.pileKind == 3) {
                if (move.targetCard >= 0) {
                    card = (CardSprite) cards.get(move.targetCard);
                    if (move.targetKind == 1) {
                        pyramidRows[move.targetRow].set(move.targetIndex, move.targetCard);
                        // Rows step down by half a card. With cardHeight 82 and topMargin 27, row
                        // 3 sits at 123 + 27 = 150. A 6-card last row moves one more card lower.
                        int y = move.targetRow * cardHeight / 2 + topMargin;
                        if (move.targetRow == 6 && ((Integer) settings).intValue() == 0) {
                            y += cardHeight;
                        } else {
                            rowSize = move.targetRow + 1;
                        }

                        // Left edge of the centred row plus the slot offset. Row 2 with centre
                        // 360, gap 15 and width 60 starts at 360 - 105 = 255, so slot 1 sits at
                        // 330.
                        int x = pyramidCenterX - ((rowSize - 1) * cardGap + rowSize * cardWidth) / 2 + (cardWidth + cardGap) * move.targetIndex;
                        card.animateTo(x, y, move.targetRow, 1, move.targetRow, 52);
                    } else if (move.targetKind == 2) {
                        wasteTop = move.targetCard;
                        card.animateTo(stockSlot.offsetX + cardWidth + cardGap, stockSlot.offsetY, 0, 2, 0, 52);
                    } else if (move.targetKind == 6) {
                        fannedCards.push(move.targetCard);
                        card.animateTo(fanX, fanTop + (fannedCards.size() - 1) * fanStep, 0, 6, fannedCards.size(), 52);
                    }

                    removedCards.pop();
                    // the source card is moved back in onAnimStep
                    pendingStep = 2;
                } else {
                    if (move.sourceKind == 1) {
                        pyramidRows[move.sourceRow].set(move.sourceIndex, move.sourceCard);
                        int y = move.sourceRow * cardHeight / 2 + topMargin;
                        if (move.sourceRow == 6 && ((Integer) settings).intValue() == 0) {
                            y += cardHeight;
                        } else {
                            rowSize = move.sourceRow + 1;
                        }

                        int x = pyramidCenterX - ((rowSize - 1) * cardGap + rowSize * cardWidth) / 2 + (cardWidth + cardGap) * move.sourceIndex;
                        card.animateTo(x, y, move.sourceRow, 1, move.sourceRow, 52);
                    } else if (move.sourceKind == 2) {
                        wasteTop = move.sourceCard;
                        card.animateTo(stockSlot.offsetX + cardWidth + cardGap, stockSlot.offsetY, 0, 2, 0, 52);
                    } else if (move.sourceKind == 6) {
                        fannedCards.push(move.sourceCard);
                        card.animateTo(fanX, fanTop + (fannedCards.size() - 1) * fanStep, 0, 6, fannedCards.size(), 52);
                    }

                    removedCards.pop();
                }
            } else if (move.sourceKind == 4) {
                stock.push(wasteTop);
                wasteTop = -1;
                card.animateTo(stockSlot.offsetX, stockSlot.offsetY, 0, 2, stock.size(), 52);
                card.flipToBack();
                if (move.targetCard >= 0) {
                    wasteTop = move.targetCard;
                    fannedCards.pop();
                    card = (CardSprite) cards.get(move.targetCard);
                    card.animateTo(stockSlot.offsetX + cardWidth + cardGap, stockSlot.offsetY, 0, 2, 0, 52);
                }

                stockCounter.visible = false;
                stockCounter.count = stock.size();
            } else if (move.sourceKind == 1) {
                int y = move.sourceRow * cardHeight / 2 + topMargin;
                if (move.sourceRow == 6 && ((Integer) settings).intValue() == 0) {
                    y += cardHeight;
                } else {
                    rowSize = move.sourceRow + 1;
                }

                int x = pyramidCenterX - ((rowSize - 1) * cardGap + rowSize * cardWidth) / 2 + (cardWidth + cardGap) * move.sourceIndex;
                card.animateTo(x, y, move.sourceRow, 1, move.sourceRow, 52);
            } else if (move.sourceKind == 2) {
                card.animateTo(stockSlot.offsetX + cardWidth + cardGap, stockSlot.offsetY, 0, 2, 0, 52);
            } else if (move.sourceKind == 6) {
                card.animateTo(fanX, fanTop + (fannedCards.size() - 1) * fanStep, 0, 6, fannedCards.size(), 52);
            }

        }
    }

    /**
     * Handles a tap on the waste card. It follows onCardTouched, but the waste card is always
     * free. Tapping head again cancels the selection, and a king selected here is removed at once.
     */
    @Override
    public final void onReserveCardTouched(CardSprite card) {
        if (cardSelected) {
            targetKind = 2;
            tail = card;
            if (card != head) {
                tryMatchPair();
            } else {
                deselectCard();
                head.applyPendingMove();
            }
        } else {
            sourceKind = 2;
            head = card;
            card.setSelected(true);
            cardSelected = true;
            if (head.value == 13) {
                tail = null;
                removePairedCards();
            }
        }

    }

    /**
     * Writes exactly the fields that restoreOrDeal reads, in the same order, so a change here must
     * be mirrored there. Selection, undo history and the backup deal are not saved. A write
     * failure is printed and otherwise ignored.
     */
    @Override
    public final void saveGame() {
        ObjectOutputStream oos = null;
        try {
            try {
                oos = new ObjectOutputStream(new FileOutputStream(new File(activity.getFilesDir(), "pyramid_save.dat")));
                oos.writeObject(settings);
                oos.writeObject(pyramidRows);
                oos.writeObject(stock);
                oos.writeInt(wasteTop);
                oos.writeObject(fannedCards);
                oos.writeObject(removedCards);
                oos.writeLong(time.lastTick);
                oos.writeInt(scoreCounter.getScore());
                oos.writeInt(bonusCounter.getScore());
                oos.writeInt(fanStep);
            } finally {
                if (oos != null) {
                    oos.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onAnimStep() {
        // One queued partner per call is sent to the removed slot, which lets head's move start
        // first.
        if (!flyingCards.isEmpty()) {
            CardSprite card = (CardSprite) flyingCards.pop();
            card.animateTo(removedSlot.x, removedSlot.y, 0, 3, removedCards.size(), 52);
        }

        if (pendingStep == 2) {
            pendingStep = 1;
            // For a pair, the record under the removal record is the one tryMatchPair pushed,
            // naming the same two cards, and onIdle rewrites it next.
            MoveRecord2 move = (MoveRecord2) moveHistory.peek();
            CardSprite card = (CardSprite) cards.get(move.sourceCard);
            int rowSize = 6;
            int x;
            int y;
            // The source card lands cardInset right of and below its restored partner, where
            // tryMatchPair placed it.
            int shift = cardInset;
            if (move.targetKind == 1) {
                y = move.targetRow * cardHeight / 2 + topMargin;
                if (move.targetRow == 6 && ((Integer) settings).intValue() == 0) {
                    y += cardHeight;
                } else {
                    rowSize = move.targetRow + 1;
                }

                x = pyramidCenterX - ((rowSize - 1) * cardGap + rowSize * cardWidth) / 2 + (cardWidth + cardGap) * move.targetIndex;
                card.jumpTo(x + shift, y + shift, 52);
            } else if (move.targetKind == 2) {
                card.jumpTo(stockSlot.offsetX + cardWidth + cardGap + shift, stockSlot.offsetY + shift, 52);
            } else if (move.targetKind == 6) {
                card.jumpTo(fanX + shift, fanTop + (fannedCards.size() - 1) * fanStep + shift, 52);
            }
        }
    }

    /**
     * Two cards pair when their values sum to 13. On a match, the selected card jumps onto its
     * partner and onIdle removes both. Otherwise the selected card returns to its place.
     */
    public final void tryMatchPair() {
        deselectCard();
        // Example: a 4 pairs with a 9, and a value-12 card needs a value-1 card.
        if (head.value + tail.value == 13) {
            MoveRecord2 move = new MoveRecord2();
            move.targetKind = targetKind;
            move.sourceKind = sourceKind;
            move.sourceCard = head.cardId;
            move.targetCard = tail.cardId;

            if (sourceKind == 1) {
                move.sourceRow = head.pileIndex;
                // The slot index is recorded so that undo can put the card back into the same
                // slot.
                move.sourceIndex = pyramidRows[move.sourceRow].indexOf(move.sourceCard);
            }

            if (targetKind == 1) {
                move.targetRow = tail.pileIndex;
                move.targetIndex = pyramidRows[move.targetRow].indexOf(tail.cardId);
            }

            moveHistory.push(move);
            if (targetKind == 1 || targetKind == 2 || targetKind == 6) {
                // head moves to cardInset right of and below its partner.
                int x = tail.getPosition().x + cardInset;
                int y = tail.getPosition().y + cardInset;
                // An animated move ends, and so removes the pair, even from a drop on that spot.
                head.animateTo(x, y, head.pileIndex, head.pileKind, 52, 52);
                pairPending = true;
            }
        } else {
            // On a mismatch no record is pushed, and the selection has already been cleared above.
            head.applyPendingMove();
        }

    }

    /**
     * Ends the game only once the stock is empty. It is a win when all 52 cards are removed, and a
     * loss when no free card is a king and no two free cards sum to 13.
     */
    public final void checkEndOfGame() {
        if (stock.isEmpty()) {
            if (removedCards.size() == 52) {
                time.cancelTimer();
                moveHistory.clear();
                gameOver = true;
                gameInProgress = false;
                statusBar.customPosition = false;
                statusBar.paint.setTextSize(statusBar.textSize);
                statusBar.setStateWithScore(7, true, scoreCounter.getScore());
                super.reportWin(scoreCounter.getScore());
            } else {
                ArrayList visible = new ArrayList();
                int limit = ((Integer) settings).intValue() == 0 ? 5 : 6;
                int row;
                int rowSize;
                int i;
                for (row = 0; row < limit; ++row) {
                    rowSize = pyramidRows[row].size();
                    for (i = 0; i < rowSize; ++i) {
                        // A card is free when both covering slots in the next row are -1, the same
                        // rule onCardTouched applies.
                        if ((Integer) pyramidRows[row].get(i) >= 0 && (Integer) pyramidRows[row + 1].get(i) < 0 && (Integer) pyramidRows[row + 1].get(i + 1) < 0) {
                            visible.add(pyramidRows[row].get(i));
                        }
                    }
                }

                // Rows from limit onward are never covered, so every card left there counts.
                for (row = limit; row < 7; ++row) {
                    rowSize = pyramidRows[row].size();
                    for (i = 0; i < rowSize; ++i) {
                        if ((Integer) pyramidRows[row].get(i) >= 0) {
                            visible.add(pyramidRows[row].get(i));
                        }
                    }
                }

                if (wasteTop >= 0) {
                    visible.add(wasteTop);
                }

                if (!fannedCards.isEmpty()) {
                    visible.add(fannedCards.lastElement());
                }

                // any king or any pair summing to 13 keeps the game going
                for (Integer first : (ArrayList<Integer>) visible) {
                    if (((CardSprite) cards.get(first)).value == 13) {
                        return;
                    }
                    // A card also pairs with itself in this loop, but equal values can never sum
                    // to 13, so no extra check is needed.
                    for (Integer second : (ArrayList<Integer>) visible) {
                        if (((CardSprite) cards.get(second)).value == 13) {
                            return;
                        }
                        if (((CardSprite) cards.get(first)).value + ((CardSprite) cards.get(second)).value == 13) {
                            return;
                        }
                    }
                }

                time.cancelTimer();
                moveHistory.clear();
                gameOver = true;
                gameInProgress = false;
                statusBar.customPosition = true;
                statusBar.customX = viewWidth / 2;
                // The loss message sits above the buttons with smaller text, unlike the centred
                // win message.
                statusBar.customY = viewHeight - activity.buttonSize - cardHeight / 4;
                statusBar.paint.setTextSize(cardHeight / 4);
                statusBar.setStateWithScore(6, false, 0);
            }
        }
    }

    /**
     * Shared tail of startNewGame and retryGame. It clears selection, deferred steps and history,
     * resets both scores and fanStep, lays out the piles and restarts the timer from zero.
     */
    public final void resetState() {
        cardSelected = false;
        pairPending = false;
        pendingStep = 0;
        fromPile = -1;
        toPile = -1;
        head = null;
        tail = null;
        sourceKind = -1;
        targetKind = -1;
        fanStep = spacing;
        bonusCounter.reset();
        scoreCounter.reset();
        stockCounter.count = stock.size();
        stockCounter.visible = true;
        animationCount = 0;
        moveHistory.clear();
        gameOver = false;
        statusBar.setState(4);
        layoutCards();
        time.lastTick = 0L;
        time.handler.post(new UiUpdater(time, 7));
        time.start();
        if (blocked) {
            time.cancelTimer();
        }

        // Forces drawOverlay to rebuild its draw order for the new layout.
        dirty = true;
    }

    /**
     * Replays the current deal from the backups and does nothing once the game has ended or before
     * any deal.
     */
    @Override
    public final void retryGame() {
        if (!gameInProgress) {
            return;
        }
        super.retryGame();

        for (int i = 0; i < 7; i++) {
            pyramidRows[i].clear();
            for (Iterator it = pyramidRowsBackup[i].iterator(); it.hasNext(); ) {
                int cardIndex = (int) it.next();
                pyramidRows[i].add(cardIndex);
            }
        }

        stock.clear();
        for (Iterator it = initialStock.iterator(); it.hasNext(); ) {
            int cardIndex = (int) it.next();
            // Pushing in saved order rebuilds the stock with the same top card as the original
            // deal.
            stock.push(cardIndex);
        }

        removedCards.clear();
        wasteTop = -1;
        fannedCards.clear();

        resetState();
    }

    /**
     * This removes the selected card, plus tail when it is non-null. It scores the current
     * bonus and records each change so undo can reverse it. The partner card is queued on
     * flyingCards for onAnimStep to animate.
     */
    public final void removePairedCards() {
        deselectCard();
        MoveRecord2 record = new MoveRecord2();
        record.targetKind = targetKind;
        record.sourceKind = sourceKind;
        ScoreCounter score = scoreCounter;

        int points;
        ScoreCounter bonus = bonusCounter;
        // a king removed alone scores the bonus twice
        if (tail == null) {
            // Example: with bonus 10, a king removed alone adds 20 and a pair adds 10.
            points = bonus.getScore() * 2;
        } else {
            points = bonus.getScore();
        }

        score.score += points;
        score.flashGreen();
        score.refresh();
        record.scoreDelta = points;
        if (sourceKind == 1) {
            record.sourceRow = head.pileIndex;
            record.sourceIndex = pyramidRows[record.sourceRow].indexOf(head.cardId);
        }

        record.sourceCard = head.cardId;
        if (head.pileKind == 1) {
            int idx = pyramidRows[head.pileIndex].indexOf(head.cardId);
            // The slot is set to -1 instead of removed, so the other slots keep their positions.
            pyramidRows[head.pileIndex].set(idx, -1);
            if (isRowEmpty(head.pileIndex)) {
                // bonusDelta keeps what addBonus returns, so undo can subtract the same amount.
                record.bonusDelta = bonus.addBonus(2);
            }
        } else if (head.pileKind == 2) {
            wasteTop = -1;
        } else if (head.pileKind == 6) {
            fannedCards.pop();
        }

        removedCards.push(head.cardId);
        // head animates straight away, while tail waits on flyingCards for onAnimStep.
        head.animateTo(removedSlot.x, removedSlot.y, 0, 3, removedCards.size(), 52);
        if (tail != null) {
            record.targetCard = tail.cardId;
            if (targetKind == 1) {
                record.targetRow = tail.pileIndex;
                // The index is looked up before the slot is cleared below, since indexOf cannot
                // find the card afterwards.
                record.targetIndex = pyramidRows[record.targetRow].indexOf(tail.cardId);
            }

            if (tail.pileKind == 1) {
                int idx = pyramidRows[tail.pileIndex].indexOf(tail.cardId);
                pyramidRows[tail.pileIndex].set(idx, -1);
                if (isRowEmpty(tail.pileIndex)) {
                    record.bonusDelta += bonus.addBonus(2);
                }
            } else if (tail.pileKind == 2) {
                wasteTop = -1;
            } else if (tail.pileKind == 6) {
                fannedCards.pop();
            }

            removedCards.push(tail.cardId);
            flyingCards.push(tail);
        }

        moveHistory.push(record);
    }

    /**
     * Returns true when every slot of the row is -1; an empty list also gives true.
     */
    public final boolean isRowEmpty(int row) {
        for (Iterator it = pyramidRows[row].iterator(); it.hasNext(); ) {
            int cardIndex = (int) it.next();
            if (cardIndex >= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * This places every card from the model without animation. It uses pile kind 3 for the removed
     * pile, 2 for stock and waste, and 6 for the fan.
     */
    public final void layoutCards() {
        int row;
        int i = 0;

        int index, rowSize, y, left;
        for (row = 0; row < 7; ++row) {
            rowSize = pyramidRows[row].size();
            // Same centring as in undo: half the row's total width of cards and gaps is taken from
            // pyramidCenterX.
            left = pyramidCenterX - ((rowSize - 1) * cardGap + cardWidth * rowSize) / 2;
            y = topMargin + cardHeight * row / 2;
            if (row == 6 && ((Integer) settings).intValue() == 0) {
                y += cardHeight;
            }

            index = 0;
            Iterator it;
            for (it = pyramidRows[row].iterator(); it.hasNext(); ++index) {
                int cardIndex = (int) it.next();
                if (cardIndex >= 0) {
                    ((CardSprite) cards.get(cardIndex)).resetAt(left + (cardWidth + cardGap) * index, y, true, row);
                    ((CardSprite) cards.get(cardIndex)).setPile(row);
                }
            }
        }

        index = 0;

        Iterator it;
        int cardIndex;
        for (it = removedCards.iterator(); it.hasNext(); ) {
            cardIndex = (int) it.next();
            if (cardIndex >= 0) {
                ((CardSprite) cards.get(cardIndex)).resetAt(removedSlot.x, removedSlot.y, true, index);
                ((CardSprite) cards.get(cardIndex)).pileKind = 3;
                // The index counts only placed cards, giving each card in the removed pile its
                // stacking position.
                ++index;
            }
        }

        index = 0;

        for (it = stock.iterator(); it.hasNext(); ) {
            cardIndex = (int) it.next();
            if (cardIndex >= 0) {
                ((CardSprite) cards.get(cardIndex)).resetAt(stockSlot.offsetX, stockSlot.offsetY, false, index);
                ((CardSprite) cards.get(cardIndex)).pileKind = 2;
                ++index;
            }
        }

        if (wasteTop >= 0) {
            ((CardSprite) cards.get(wasteTop)).resetAt(stockSlot.offsetX + cardWidth + cardGap, stockSlot.offsetY, true, 0);
            ((CardSprite) cards.get(wasteTop)).pileKind = 2;
        }

        for (it = fannedCards.iterator(); it.hasNext(); ) {
            cardIndex = (int) it.next();
            if (cardIndex >= 0) {
                // Fan cards step down by fanStep from fanTop, with the top card lowest.
                y = fanTop + i * fanStep;
                ((CardSprite) cards.get(cardIndex)).resetAt(fanX, y, true, i);
                ((CardSprite) cards.get(cardIndex)).pileKind = 6;
                ++i;
            }
        }

    }

    @Override
    public final void reportWin(int score) {
        throw null;
    }
}
