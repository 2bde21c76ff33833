/*
 * Runs a game of Klondike solitaire drawn on a canvas. Seven tableau columns hold card ids in
 * lists, a 24-slot stock array holds the rest with an inclusive waste window wasteStart..wasteEnd,
 * and foundationTop keeps each foundation's top id. onTouch routes a press to a card sprite or to
 * the stock, foundation and drop handlers. These fill head, fromPile, fromType, toPile and toType,
 * then call finishMove, which changes the model, starts animations and pushes an undo entry.
 * onIdle then turns up newly exposed cards, lays out columns, checks for a win and calls autoPlay.
 * saveGame and restoreOrDeal share one field order.
 */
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
import java.util.Iterator;
import java.util.Random;
import java.util.Stack;

import obvirel.bestcardslite.R;

public final class KlondikeGame extends GameLogic {
/**
 * True while head is highlighted as the source of a pending move. The next tap or drop then names
 * the target.
 */
public boolean cardSelected;
/**
 * Set by undo and cleared whenever a move, draw or recycle pushes an undo entry. While it is set,
 * autoPlay only updates the waste highlight and plays nothing.
 */
public boolean afterUndo;
/**
 * Kind of the move source: 1 tableau, 2 stock or waste slot, 3 foundation, and -1 when idle. Undo
 * entries also use 20 for a draw and 10 for a recycle.
 */
public int fromType;
/**
 * Kind of the move target: 0 an empty column, 1 a column with cards, 3 a foundation, and -1 when
 * idle. onIdle reads it once animations finish and then resets it.
 */
public int toType;
/**
 * Cards turned per stock tap, taken from the first settings entry. It also sets how far the waste
 * window moves and, in mode 2, how many passes are allowed.
 */
public int drawCount;
/**
 * wasteStart and wasteEnd bound the face-up fan in stock, both inclusive. A negative start means
 * nothing is turned. With drawCount 3 a fresh deal has -3..-1, and the first draw gives 0..2.
 */
public int wasteStart;
public int wasteEnd;
/**
 * Number of stock slots still in use. Layout and draws ignore slots at or past it, and compaction
 * shrinks it.
 */
public int stockSize;
/**
 * Passes made through the stock, starting at 1. The first draw after a recycle raises it.
 */
public int passCount;
public boolean stockRecycled;
/**
 * 52 sprites indexed by card id, where id = suit * 13 + rank. Ids within a suit are therefore
 * consecutive by rank, which the foundation code relies on when it steps a top id down by one.
 */
public final ArrayList<CardSprite> cards = new ArrayList<>();
/**
 * Each column lists card ids from the top of the column down, so the last entry is the exposed
 * card. restoreOrDeal replaces the whole array from the save.
 */
public ArrayList[] columns = new ArrayList[7];
/**
 * Copy of the dealt columns, kept for retryGame.
 */
public final ArrayList[] initialColumns = new ArrayList[7];
/**
 * Card id per stock slot, or -1 for a slot whose card was played but has not yet been compacted
 * away.
 */
public int[] stock = new int[24];
public final int[] initialStock = new int[24];
public final CellSprite[] foundations = new CellSprite[4];
/**
 * Top card id of each foundation, or -1 when empty. The cards beneath it are the ids counting down
 * to that suit's ace.
 */
public int[] foundationTop = new int[4];
/**
 * One entry per move, draw or recycle. undo pops it. A new deal, a restore or a win clears it
 * together with snapshotStack.
 */
public final Stack<GameSettings> undoStack = new Stack<>();
/**
 * Holds stock copies for undo entries that have hasSnapshot set.
 */
public final Stack<SlotArray> snapshotStack = new Stack<>();
/**
 * Face-down cards at the top of each column. A deal sets it to the column index, updateFaceUp
 * lowers it as cards turn up, and undo restores it from the entry.
 */
public int[] hiddenCount = new int[7];
/**
 * Vertical step between face-up cards in each column. It starts at spacing, and layoutColumn
 * shrinks it so long columns fit.
 */
public int[] columnGap = new int[7];
public final int wasteGap;
public final int columnWidth;
public final int boardLeft;
public final int tableauTop;
public final int buttonSize;
public boolean gameWon;
/**
 * The stock base sprite. Its offsetX and offsetY give the stock position, and the waste fan starts
 * at offsetX * 2 + originX. Its flipped flag decides whether a tap on the empty stock turns the
 * waste over.
 */
public final CardSprite2 stockView;
public final ScoreCounter2 scoreTracker;
public final GameTimer timeTracker;
public final MessageBox messageBox;

/**
 * All sizes derive from the width. Example width 1080: cardWidth 77, card height 105, spacing 42,
 * hiddenStep 13, wasteGap 57, columnWidth 154, boardLeft 39, tableauTop 157.
 */
public KlondikeGame(BaseGameActivity gameActivity, int width, int height) {
        super(gameActivity);
        this.viewWidth = width;
        this.viewHeight = height;
        int cardWidth = width / 14;
        // originX and originY serve as card width and height everywhere below, not as coordinates.
        this.originX = cardWidth;
        int cardHeight = (int) ((double) cardWidth * 1.37d);
        this.originY = cardHeight;
        this.spacing = (cardHeight * 2) / 5;
        this.hiddenStep = cardHeight / 8;
        this.wasteGap = (int) ((double) cardWidth * 0.75d);
        this.columnWidth = width / 7;
        this.boardLeft = (this.columnWidth / 2) - (cardWidth / 2);
        this.tableauTop = (cardHeight * 6) / 4;
        this.buttonSize = gameActivity.buttonSize;
        this.gameInProgress = false;
        this.gameWon = false;
        // The loop below picks each image by cardId, so the order must match id = suit * 13 +
        // rank: four runs of 13, each in rank order.
        int[] cardImages = {R.drawable.chervia, R.drawable.chervi2,
                R.drawable.chervi3, R.drawable.chervi4,
                R.drawable.chervi5, R.drawable.chervi6,
                R.drawable.chervi7, R.drawable.chervi8,
                R.drawable.chervi9, R.drawable.chervi10,
                R.drawable.chervij, R.drawable.cherviq,
                R.drawable.chervik, R.drawable.bubnia,
                R.drawable.bubni2, R.drawable.bubni3,
                R.drawable.bubni4, R.drawable.bubni5,
                R.drawable.bubni6, R.drawable.bubni7,
                R.drawable.bubni8, R.drawable.bubni9,
                R.drawable.bubni10, R.drawable.bubnij,
                R.drawable.bubniq, R.drawable.bubnik,
                R.drawable.pikia, R.drawable.piki2,
                R.drawable.piki3, R.drawable.piki4,
                R.drawable.piki5, R.drawable.piki6,
                R.drawable.piki7, R.drawable.piki8,
                R.drawable.piki9, R.drawable.piki10,
                R.drawable.pikij, R.drawable.pikiq,
                R.drawable.pikik, R.drawable.krestia,
                R.drawable.kresti2, R.drawable.kresti3,
                R.drawable.kresti4, R.drawable.kresti5,
                R.drawable.kresti6, R.drawable.kresti7,
                R.drawable.kresti8, R.drawable.kresti9,
                R.drawable.kresti10, R.drawable.krestij,
                R.drawable.krestiq, R.drawable.krestik};
        this.stockView = new CardSprite2(gameActivity, this.originX, this.originY);
        this.stockView.offsetX = this.boardLeft;
        this.stockView.offsetY = this.originY / 4;

        // The lists must exist before any deal or restore. restoreOrDeal may later replace
        // columns, but never initialColumns.
        for(int column = 0; column < 7; ++column) {
            this.columns[column] = new ArrayList();
            this.initialColumns[column] = new ArrayList();
        }

        CardBitmaps.loadBitmaps(gameActivity, this.originX, this.originY);

        for(int suit = 0; suit < 4; ++suit) {
            this.foundations[suit] = new CellSprite(gameActivity, this.originX, this.originY);
            CellSprite foundation = this.foundations[suit];
            // Foundations sit above columns 3 to 6, one column width apart.
            foundation.x = (this.columnWidth * (suit + 3)) + this.boardLeft;
            foundation.y = this.originY / 4;

            for(int rank = 0; rank < 13; ++rank) {
                int cardId = suit * 13 + rank;
                // Each image is decoded and scaled to exactly one card size.
                Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(gameActivity.getResources(), cardImages[cardId]), this.originX, this.originY, true);
                // The sprite gets suit + 1, so sprite suits run 1 to 4 while the loop index runs 0
                // to 3.
                this.cards.add(new CardSprite(this, bitmap, cardId, rank, suit + 1));
            }
        }

        // The score counter is built first because the timer takes it as an argument.
        this.scoreTracker = new ScoreCounter2((TextView)gameActivity.findViewById(R.id.scoreShower), this.handler);
        this.timeTracker = new GameTimer((TextView)gameActivity.findViewById(R.id.timeShower), this.handler, this.scoreTracker);
        this.messageBox = new MessageBox(gameActivity, width / 2, height / 2, height / 14);
    }

/**
 * Positions every card from the model state. Hidden tableau cards step by hiddenStep and open
 * ones by columnGap.
 */
public final void layoutCards() {
        for(int column = 0; column < 7; ++column) {
            int size = this.columns[column].size();
            int x = this.columnWidth * column + this.boardLeft;
            if(size > 0) {
                int y = this.tableauTop;
                for(int index = 0; index < size; ++index) {
                    // A card is face up when its index is at or past hiddenCount. The index is
                    // also passed to the sprite as its place in the column.
                    this.cards.get((Integer)this.columns[column].get(index)).resetAt(x, y, index >= this.hiddenCount[column], index);
                    this.cards.get((Integer)this.columns[column].get(index)).setPile(column);
                    if(index < this.hiddenCount[column]) {
                        y += this.hiddenStep;
                    } else {
                        y += this.columnGap[column];
                    }
                }
            }
        }

        // Stock slots fall into three groups. Slots before wasteStart lie stacked at the waste
        // base, slots in the window fan right by wasteGap, and slots after wasteEnd lie face down
        // on the stock. With wasteStart 3 and wasteEnd 5, slot 4 lands at wasteGap + offsetX * 2 +
        // originX.
        for(int slot = 0; slot < this.stockSize; ++slot) {
            int cardId = this.stock[slot];
            if(cardId > -1) {
                CardSprite2 stockPile = this.stockView;
                CardSprite card = this.cards.get(cardId);
                if(slot <= this.wasteEnd) {
                    if(slot < this.wasteStart) {
                        card.reset(stockPile.offsetX * 2 + this.originX, stockPile.offsetY, true, slot, 23 - slot);
                    } else {
                        card.reset((slot - this.wasteStart) * this.wasteGap + stockPile.offsetX * 2 + this.originX, stockPile.offsetY, true, slot, 23 - slot);
                    }
                } else {
                    // Face-down slots get 23 - slot for both order values, matching the
                    // restoreDrawOrder that a recycle in onTouch gives them.
                    card.reset(stockPile.offsetX, stockPile.offsetY, false, 23 - slot, 23 - slot);
                }
                this.cards.get(this.stock[slot]).setPile(slot, 2);
                // Cards outside the tableau never link into a run, so next is cleared.
                this.cards.get(this.stock[slot]).next = null;
            }
        }

        // A foundation holds consecutive card ids of one suit, so walk down from its top card to the ace.
        for(int foundation = 0; foundation < 4; ++foundation) {
            int cardId = this.foundationTop[foundation];
            if(cardId > -1) {
                for(; cardId > -1; --cardId) {
                    CellSprite cell = this.foundations[foundation];
                    this.cards.get(cardId).resetAt(cell.x, cell.y, true, this.cards.get(cardId).rank);
                    this.cards.get(cardId).setPile(foundation, 3);
                    this.cards.get(cardId).next = null;
                    // Stopping at the ace keeps the walk inside one suit. A top id of 15 (rank 2
                    // of suit 1) visits 15, 14 and 13, then stops.
                    if(this.cards.get(cardId).rank == 0) {
                        break;
                    }
                }
            }
        }
    }

/**
 * Unhighlights head only while cardSelected is set, so with nothing selected the call does
 * nothing, even when head is null.
 */
public final void clearSelection() {
        if(this.cardSelected) {
            this.head.setSelected(false);
            this.cardSelected = false;
        }

    }

/**
 * Recomputes the open-card gap so the column fits above the bottom. Columns 0..4 keep buttonSize +
 * 10 px free, while 5 and 6 may reach the edge. The gap never exceeds spacing. Example: height
 * 1920, buttonSize 150, column 0 with 3 hidden of 10 cards. available is 1920-160-157 = 1603,
 * spread is 1603-105-39 = 1459, and 6 open cards give 243, capped to 42.
 */
public final void layoutColumn(int column) {
        int size = this.columns[column].size();
        // A column of zero or one card needs no spreading and is left where it is.
        if(size > 1) {
            byte gap;
            if(column < 5) {
                gap = 10;
            } else {
                gap = 0;
            }

            int bottomMargin;
            if(column < 5) {
                bottomMargin = this.buttonSize + gap;
            } else {
                bottomMargin = 0;
            }

            int hidden = this.hiddenCount[column];
            // Current height: hidden cards take hiddenStep each, the exposed card a full card
            // height, and each other open card its gap.
            int columnHeight = this.hiddenStep * hidden + this.originY + this.columnGap[column] * (size - hidden - 1);
            int bottom = this.viewHeight - bottomMargin;
            int available = bottom - this.tableauTop;
            if(columnHeight > available - 10 || columnHeight < available + 10) {
                int maxGap = this.spacing;
                int spread = available - this.originY - hidden * this.hiddenStep;
                // Math.max keeps the divisor at least 1 when only one card is open, so spread /
                // openCards never divides by zero.
                int openCards = Math.max(size - hidden - 1, 1);
                this.columnGap[column] = Math.min(spread / openCards, maxGap);
            }

            int x = this.columnWidth * column + this.boardLeft;
            int top = this.tableauTop;
            int index = 0;

            int y;
            // Unlike layoutCards, this only moves cards with moveTo and leaves face state and pile
            // registration as they are.
            for(y = top; index < size; ++index) {
                this.cards.get((Integer)this.columns[column].get(index)).moveTo(x, y);
                if(index < this.hiddenCount[column]) {
                    y += this.hiddenStep;
                } else {
                    y += this.columnGap[column];
                }
            }
        }

    }

/**
 * Removes -1 entries from slot from onward by shifting later slots left and shrinking stockSize.
 * It then re-registers each remaining card's slot with setPile. Returns true if anything was
 * removed, and callers then keep their pre-compaction snapshot for undo.
 */
public final boolean removeEmptySlots(int from) {
        int index = from;
        boolean removed = false;
        int size;

        while(true) {
            size = this.stockSize;
            if(index >= size) {
                break;
            }

            // The shift pulls a new value into the same index, so the check repeats there until a
            // live card arrives. Stock [5, -1, -1, 7] with stockSize 4 becomes [5, 7] with
            // stockSize 2.
            while(this.stock[index] < 0 && index < this.stockSize) {
                int slot;
                for(slot = index; slot < this.stockSize - 1; ++slot) {
                    this.stock[slot] = this.stock[slot + 1];
                }

                this.stockSize = this.stockSize - 1;
                removed = true;
            }

            ++index;
        }

        // size holds stockSize as read when the loop ends, which is the compacted size, so only
        // live slots from from onward are re-registered.
        for(int slot = size - 1; slot >= from; --slot) {
            this.cards.get(this.stock[slot]).setPile(slot, 2);
        }

        return removed;
    }

@Override
public final void onCardDoubleTapped(CardSprite cardSprite) {
        this.clearSelection();
        // Pile kind 1 is a tableau card, 2 a stock slot and 3 a foundation. Only a column's last card,
        // compared through cardId, or the top waste card is sent straight to a foundation.
        // Otherwise the selection is dropped again.
        switch(cardSprite.pileKind) {
            case 1:
                if((Integer)ListUtil.fromEnd(this.columns[cardSprite.pileIndex], 1) != cardSprite.cardId) {
                    return;
                }

                // The card becomes the move source as if it had been tapped, so finishMove finds
                // head and fromPile set.
                this.head = cardSprite;
                this.fromPile = cardSprite.pileIndex;
                this.fromType = 1;
                cardSprite.setSelected(true);
                this.cardSelected = true;
                // Foundation 0 is only where canMoveTo starts its search. The matching foundation
                // ends up in toPile.
                if(this.canMoveTo((Integer)ListUtil.fromEnd(this.columns[this.fromPile], 1), 0)) {
                    this.toType = 3;
                    this.finishMove();
                    return;
                }
                break;
            case 2:
                // In the stock, pileIndex is the slot, so only the slot at wasteEnd, the visible
                // top of the fan, qualifies.
                if(cardSprite.pileIndex != this.wasteEnd) {
                    return;
                }

                this.head = cardSprite;
                this.fromPile = cardSprite.pileIndex;
                this.fromType = 2;
                cardSprite.setSelected(true);
                this.cardSelected = true;
                if(this.canMoveTo(this.stock[this.fromPile], 0)) {
                    this.toType = 3;
                    this.finishMove();
                    return;
                }
                break;
            default:
                return;
        }

        // Reached only when canMoveTo refused, and it undoes the selection made above.
        this.clearSelection();
    }

@Override
public final void onCardTouched(CardSprite cardSprite) {
        // The first tap picks the source and the second tap picks the target. Foundation cards
        // cannot be picked here, because onFoundationTouched handles them.
        if(!this.cardSelected) {
            if(cardSprite.pileKind != 3) {
                this.fromPile = cardSprite.pileIndex;
                CardSprite selected = cardSprite;
                // For a face-down card, the scan walks fromPile's column from its top to the first
                // face-up card, so the whole open run becomes the source.
                if(!cardSprite.faceUp) {
                    int index = 0;

                    while(true) {
                        if(!this.cards.get((Integer)this.columns[this.fromPile].get(index)).faceUp) {
                            ++index;
                            continue;
                        }

                        selected = this.cards.get((Integer)this.columns[this.fromPile].get(index));
                        break;
                    }
                }

                this.head = selected;
                this.head.setSelected(true);
                this.fromType = this.head.pileKind;
                this.cardSelected = true;
            }
        } else {
            this.tail = cardSprite;
            this.toPile = cardSprite.pileIndex;
            this.toType = cardSprite.pileKind;
            // Tapping the same pile again falls through to clearSelection and cancels the
            // selection.
            if(this.fromType != this.toType || this.toPile != this.fromPile) {
                if(this.toType == 1) {
                    // On a column target, tail is always that column's exposed card, whichever
                    // card in it was tapped, because finishMove checks rank and color against
                    // tail.
                    this.tail = this.cards.get((Integer)ListUtil.fromEnd(this.columns[this.toPile], 1));
                }

                this.finishMove();
                return;
            }

            this.clearSelection();
        }

    }

@Override
public final void restoreOrDeal(Object settings) {
        boolean stockAvailable = true;
        boolean failed;

        // Reads must follow the exact order saveGame writes. A mismatch ends in the catch below.
        try (FileInputStream file = new FileInputStream(new File(this.activity.getFilesDir(), "klondike_save.dat")); ObjectInputStream stream = new ObjectInputStream(file)) {
            this.settings = stream.readObject();
            this.drawCount = stream.readInt();
            this.stockSize = stream.readInt();
            this.wasteStart = stream.readInt();
            this.wasteEnd = stream.readInt();
            this.stock = (int[])stream.readObject();
            this.foundationTop = (int[])stream.readObject();
            // columns is replaced by the saved array, while initialColumns keeps whatever deal
            // this instance made.
            this.columns = (ArrayList[])stream.readObject();
            this.hiddenCount = (int[])stream.readObject();
            this.columnGap = (int[])stream.readObject();
            GameTimer timer = this.timeTracker;
            timer.elapsedSeconds = stream.readLong();
            timer.display.post(new UiUpdater(timer, 2));
            this.scoreTracker.setScore(stream.readInt());
            this.scoreTracker.setMode(stream.readInt(), stream.readBoolean());
            // running is the saved show-time flag, and the same value is handed to VisibilityTask.
            boolean showTime = timer.running = stream.readBoolean();
            timer.display.post(new VisibilityTask(timer, showTime, 1));
            this.passCount = stream.readInt();
            this.stockRecycled = stream.readBoolean();
            // failed stays false only when every read above succeeded.
            failed = false;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            failed = true;
        }

        // An unreadable save is deleted and replaced by a fresh deal from settings.
        if(failed) {
            (new File(this.activity.getFilesDir(), "klondike_save.dat")).delete();
            this.startNewGame(settings);
            return;
        }

        // A save whose four foundations each end at a king is a finished game. It is laid out and
        // then replaced by a new deal at the end.
        int completeFoundations = 0;

        for(int foundation = 0; foundation < 4; ++foundation) {
            if(this.foundationTop[foundation] >= 0 && this.cards.get(this.foundationTop[foundation]).rank == 12) {
                ++completeFoundations;
            }
        }

        CardSprite2 stockPile = this.stockView;
        // Same rule as resetGame: in mode 2 the stock may be turned again only while passCount is
        // at most drawCount - 1.
        if(this.scoreTracker.mode == 2 && this.passCount > this.drawCount - 1) {
            stockAvailable = false;
        }

        stockPile.flipped = stockAvailable;
        // Selection, undo history and animation count are not saved, so they start empty.
        this.cardSelected = false;
        this.afterUndo = false;
        this.fromPile = -1;
        this.toPile = -1;
        this.head = null;
        this.tail = null;
        this.fromType = -1;
        this.toType = -1;
        this.gameWon = false;
        this.animationCount = 0;
        this.undoStack.clear();
        this.snapshotStack.clear();
        // layoutCards places every card from the restored model before updateFaceUp turns up each
        // exposed card and rebuilds the run links.
        this.layoutCards();

        for(int column = 0; column < 7; ++column) {
            this.updateFaceUp(column);
        }

        // The timer is started and then stopped when blocked, so a restore while blocked keeps the
        // clock still.
        this.timeTracker.startTimer();
        if(this.blocked) {
            this.timeTracker.stopTimer();
        }

        if(!this.blocked) {
            this.autoPlay();
        }

        this.messageBox.setState(4);
        if(completeFoundations == 4) {
            this.startNewGame(settings);
        }

    }

@Override
public final void onIdle() {
        // Runs with no animation pending. The win test only follows a move onto a foundation
        // (toType 3).
        if(this.animationCount == 0 && this.toType == 3) {
            boolean allComplete = true;

            for(int foundation = 0; foundation < 4; ++foundation) {
                if(this.foundationTop[foundation] < 0 || this.cards.get(this.foundationTop[foundation]).rank < 12) {
                    allComplete = false;
                    break;
                }
            }

            if(allComplete) {
                this.gameInProgress = false;
                this.gameWon = true;
                this.timeTracker.stopTimer();
                this.undoStack.clear();
                this.snapshotStack.clear();
                boolean scored;
                // scored is false only in mode 0, and it goes to the message box with the final
                // score.
                if(this.scoreTracker.mode != 0) {
                    scored = true;
                } else {
                    scored = false;
                }

                this.messageBox.setStateWithScore(7, scored, this.scoreTracker.score);
                super.reportWin(this.scoreTracker.score);
            }
        }

        // updateFaceUp runs before layoutColumn, so a card turned up here lowers hiddenCount
        // before the gaps are recomputed.
        if(this.fromType == 1) {
            this.updateFaceUp(this.fromPile);
        }

        if(this.toType == 1) {
            this.updateFaceUp(this.toPile);
        }

        // Both an empty and a filled target column are laid out again. A foundation target needs
        // no layout.
        if(this.toType == 1 || this.toType == 0) {
            this.layoutColumn(this.toPile);
        }

        if(this.fromType == 1) {
            this.layoutColumn(this.fromPile);
        }

        // Clearing the kinds keeps the next idle call from repeating this work.
        this.fromType = -1;
        this.toType = -1;
        if(this.animationCount == 0 && !this.blocked) {
            this.autoPlay();
        }

    }

@Override
public final void onDropAt(int x, int y) {
        // x picks the column under the drop: with columnWidth 154, x 700 gives column 4. Math.min
        // keeps the right edge inside column 6.
        int column = Math.min(6, x / this.columnWidth);
        if(this.cardSelected) {
            // Below tableauTop the drop targets the column, and finishMove decides whether the
            // move stands.
            if(y > this.tableauTop) {
                this.toPile = column;
                if(!this.columns[this.toPile].isEmpty()) {
                    this.toType = 1;
                    this.tail = this.cards.get((Integer)ListUtil.fromEnd(this.columns[this.toPile], 1));
                } else {
                    this.toType = 0;
                }

                this.finishMove();
                return;
            }

            if(x > this.columnWidth * 3) {
                // The foundation index comes from x beyond the first three columns: x 700 gives
                // (700 - 462) / 154 = 1.
                int foundation = (x - this.columnWidth * 3) / this.columnWidth;
                this.onFoundationTouched(Math.min(3, foundation));
                return;
            }

            this.clearSelection();
            // A drop anywhere else in the top row cancels, and applyPendingMove sends the card
            // back.
            this.head.applyPendingMove();
        } else if(y > this.tableauTop && !this.columns[column].isEmpty()) {
            // With nothing selected, a press in a non-empty column selects its exposed card.
            this.head = this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1));
            this.fromPile = column;
            this.fromType = 1;
            this.head.setSelected(true);
            this.cardSelected = true;
            return;
        }

    }

@Override
public final void onBlocked() {
        this.timeTracker.stopTimer();
    }

@Override
public final void onUnblocked() {
        // A won game keeps its timer stopped.
        if(!this.gameWon) {
            this.timeTracker.startTimer();
        }

        if(this.animationCount == 0 && !this.blocked) {
            this.autoPlay();
        }

    }

@Override
public final void reportWin(int score) {
        throw null;
    }

@Override
public final void onFoundationTouched(int foundation) {
        // With nothing selected, a non-empty foundation offers its top card as source. An empty
        // one is ignored.
        if(!this.cardSelected) {
            if(this.foundationTop[foundation] >= 0) {
                this.fromType = 3;
                this.fromPile = foundation;
                (this.head = this.cards.get(this.foundationTop[foundation])).setSelected(true);
                this.cardSelected = true;
            }
        } else {
            int cardId;
            // The source card is the column's exposed card for a tableau source and the slot's
            // card otherwise, so moving a run to a foundation tests only its last card.
            if(this.fromType == 1) {
                cardId = (Integer)ListUtil.fromEnd(this.columns[this.fromPile], 1);
            } else {
                cardId = this.stock[this.fromPile];
            }

            // A foundation card is never moved onto a foundation. canMoveTo may choose a different
            // foundation than the one touched and stores it in toPile.
            if(this.fromType != 3 && this.canMoveTo(cardId, foundation)) {
                this.toType = 3;
                this.finishMove();
            } else {
                this.clearSelection();
                this.head.applyPendingMove();
            }
        }
    }

@Override
public final void startNewGame(Object settings) {
        super.startNewGame(settings);
        // settings is a list of four Integers: draw count, score mode, a save-score flag and a
        // show-time flag. The flags count as set when above zero.
        ArrayList settingsList = (ArrayList)settings;
        this.drawCount = (Integer)settingsList.get(0);
        ScoreCounter2 score = this.scoreTracker;
        int mode = (Integer)settingsList.get(1);
        boolean saveScore;
        if((Integer)settingsList.get(2) > 0) {
            saveScore = true;
        } else {
            saveScore = false;
        }

        score.setMode(mode, saveScore);
        GameTimer timer = this.timeTracker;
        boolean showTime;
        if((Integer)settingsList.get(3) > 0) {
            showTime = true;
        } else {
            showTime = false;
        }

        timer.running = showTime;
        timer.display.post(new VisibilityTask(timer, showTime, 1));
        boolean[] dealt = new boolean[52];

        int index;
        for(index = 0; index < 52; ++index) {
            dealt[index] = false;
        }

        Random rng = new Random();

        for(index = 0; index < 7; ++index) {
            this.columns[index].clear();
            this.initialColumns[index].clear();

            for(int count = 0; count <= index; ++count) {
                // Column c receives c + 1 cards, 28 in all, which leaves 24 for the stock. A taken
                // id is probed forward, wrapping from 51 to 0, until a free one is found.
                int cardId = rng.nextInt(51);

                while(dealt[cardId]) {
                    ++cardId;
                    if(cardId > 51) {
                        cardId = 0;
                    }
                }

                this.columns[index].add(cardId);
                this.initialColumns[index].add(cardId);
                dealt[cardId] = true;
            }
        }

        for(index = 0; index < 24; ++index) {
            int cardId = rng.nextInt(51);
            boolean forward = false;
            // nextInt(20) > 10 holds for 11 to 19, so the probe runs forward for 9 draws in 20 and
            // backward otherwise.
            if(rng.nextInt(20) > 10) {
                forward = true;
            }

            while(dealt[cardId]) {
                if(forward) {
                    ++cardId;
                    if(cardId > 51) {
                        cardId = 0;
                    }
                } else {
                    --cardId;
                    if(cardId < 0) {
                        cardId = 51;
                    }
                }
            }

            this.stock[index] = cardId;
            // initialColumns and initialStock keep the deal so retryGame can replay it.
            this.initialStock[index] = cardId;
            dealt[cardId] = true;
        }

        // gameInProgress marks that a deal exists. retryGame only replays when it is set.
        this.gameInProgress = true;
        // resetGame then sets up hidden counts, the waste window, score and timer for the dealt
        // cards.
        this.resetGame();
    }

@Override
public final void drawOverlay(Canvas canvas, Paint paint) {
        // Foundation cells and the stock base go first so cards paint over them.
        for(int foundation = 0; foundation < 4; ++foundation) {
            this.foundations[foundation].draw(canvas, paint);
        }

        this.stockView.draw(canvas, paint);
        // Draw order comes from sorting (drawOrder, id) pairs with drawOrderComparator. The sort
        // reruns only when dirty is set.
        if(this.dirty) {
            this.drawOrder.clear();

            for(int cardId = 0; cardId < 52; ++cardId) {
                this.drawOrder.add(new IntPair(this.cards.get(cardId).drawOrder, cardId));
            }

            Collections.sort(this.drawOrder, this.drawOrderComparator);
            this.dirty = false;
        }

        // Each card is painted in sorted order, so later entries cover earlier ones.
        Iterator<IntPair> iterator = this.drawOrder.iterator();

        while(iterator.hasNext()) {
            IntPair pair = iterator.next();
            CardSprite card = this.cards.get(pair.index);
            card.draw(canvas, paint);
        }

        // The message box is painted last, on top of every card.
        this.messageBox.draw(canvas);
    }

@Override
public final void onTouch(Triplet triplet) {
        // Action 0 starts a press and picks dragCard, 1 ends a drag, and 2 moves the dragged card.
        int action = triplet.action;
        int x = triplet.x;
        int y = triplet.y;
        if(action == 0) {
            this.dragCard = null;
            if(y >= this.tableauTop) {
                // viewWidth / 7 equals columnWidth, so this matches the column math in onDropAt.
                int column = Math.min(6, x / (this.viewWidth / 7));
                Iterator iterator = this.columns[column].iterator();

                // Every card whose vertical band holds y is a hit, and the last one wins, so among
                // overlapping open cards the lower one is chosen. With a 42 px gap and 105 px
                // cards, a tap can cover three cards and takes the lowest.
                while(iterator.hasNext()) {
                    Integer cardId = (Integer)iterator.next();
                    CardSprite candidate = this.cards.get(cardId);
                    if(y >= candidate.getPosition().y && y <= candidate.getPosition().y + this.originY) {
                        this.dragCard = candidate;
                    }
                }
            } else if(x < this.viewWidth * 3 / 7) {
                int[] slots = this.stock;
                int slotCount = slots.length;

                // All 24 slots are tested and the last hit in slot order wins, which in the waste
                // fan is the rightmost card under the point.
                for(int index = 0; index < slotCount; ++index) {
                    int cardId = slots[index];
                    if(cardId >= 0) {
                        CardSprite candidate = this.cards.get(cardId);
                        if(x >= candidate.getPosition().x && x <= candidate.getPosition().x + this.originX && y >= candidate.getPosition().y && y <= candidate.getPosition().y + this.originY) {
                            this.dragCard = candidate;
                        }
                    }
                }

                CardSprite2 stockPile = this.stockView;
                // A recycle happens only when the tap hit no stock or waste card, meaning no
                // face-down card is left on the stock base. It also needs stockView.flipped to
                // allow another pass.
                if(this.dragCard == null && stockPile.offsetX <= x && stockPile.offsetY <= y && stockPile.offsetX + this.originX >= x && stockPile.offsetY + this.originY >= y && stockPile.flipped) {
                    // Turn the waste back over onto the stock.
                    this.stockRecycled = true;
                    GameSettings entry = new GameSettings();
                    SlotArray snapshot = new SlotArray();
                    this.clearSelection();
                    entry.fromType = 10;
                    entry.wasteStart = this.wasteStart;
                    entry.wasteEnd = this.wasteEnd;
                    entry.stockSize = this.stockSize;
                    // The snapshot is taken before compaction and pushed only when
                    // removeEmptySlots changed the array, matching entry.hasSnapshot.
                    System.arraycopy(this.stock, 0, snapshot.slots, 0, 24);
                    if(this.removeEmptySlots(0)) {
                        entry.hasSnapshot = true;
                        this.snapshotStack.push(snapshot);
                    }

                    for(int slot = this.stockSize - 1; slot >= 0; --slot) {
                        // Each card goes back face down to the stock position with a draw order
                        // above every base order. restoreDrawOrder, with restoreOnFlip set,
                        // records 23 - slot as its order on the stock.
                        this.cards.get(this.stock[slot]).jumpTo(stockPile.offsetX, stockPile.offsetY, slot + 52);
                        this.cards.get(this.stock[slot]).flipToBack();
                        CardSprite card = this.cards.get(this.stock[slot]);
                        card.restoreDrawOrder = 23 - slot;
                        card.restoreOnFlip = true;
                    }

                    int draw = this.drawCount;
                    // The window returns to -drawCount..-1, as on a fresh deal.
                    this.wasteEnd = (this.wasteStart = -draw) + draw - 1;
                    this.undoStack.push(entry);
                    this.afterUndo = false;
                }
            } else {
                for(int foundation = 0; foundation < 4; ++foundation) {
                    CellSprite cell = this.foundations[foundation];
                    if(cell.x <= x && cell.y <= y && cell.x + this.originX >= x && cell.y + this.originY >= y) {
                        // A filled foundation yields its top card for dragging. An empty one is
                        // handled at once as a touch.
                        if(this.foundationTop[foundation] >= 0) {
                            this.dragCard = this.cards.get(this.foundationTop[foundation]);
                        } else {
                            this.onFoundationTouched(foundation);
                        }
                    }
                }
            }

            // A press that hit a card goes to its sprite. One that hit nothing is treated as a
            // drop at that point.
            if(this.dragCard != null) {
                // A second press within 250 ms of the previous one calls doubleTap instead of touch.
                if(System.currentTimeMillis() - this.lastTouchTime > 250L) {
                    this.dragCard.touch(x, y);
                } else {
                    this.dragCard.doubleTap();
                }

                this.lastTouchTime = System.currentTimeMillis();
            } else {
                this.onDropAt(x, y);
            }
        } else if(action == 1) {
            if(this.dragCard != null) {
                this.dragCard.endDrag();
                this.dragCard = null;
            }
        } else if(action == 2) {
            if(this.dragCard != null) {
                this.dragCard.drag(x, y);
            }
        }

    }

@Override
public final void retryGame() {
        // Without a dealt game there is nothing to replay.
        if(this.gameInProgress) {
            super.retryGame();

            // Columns are rebuilt from initialColumns element by element, so later moves leave the
            // saved deal lists unchanged.
            for(int column = 0; column < 7; ++column) {
                this.columns[column].clear();
                Iterator iterator = this.initialColumns[column].iterator();

                while(iterator.hasNext()) {
                    Integer cardId = (Integer)iterator.next();
                    this.columns[column].add(cardId);
                }
            }

            // The stock array is overwritten from initialStock. resetGame then restores hidden
            // counts, window, score and timer.
            System.arraycopy(this.initialStock, 0, this.stock, 0, 24);
            this.resetGame();
        }
    }

@Override
public final void onStockTouched() {
        CardSprite2 stockPile = this.stockView;
        // A negative wasteStart together with stockRecycled marks the first draw after the waste
        // was turned over, so this draw counts the new pass.
        if(this.wasteStart < 0 && this.stockRecycled) {
            ++this.passCount;
            switch(this.scoreTracker.mode) {
                case 1:
                    // In mode 1 with drawCount 3, a pass costs 20 once passCount exceeds 5. With
                    // any other draw count, every pass costs 100.
                    if(this.drawCount == 3) {
                        if(this.passCount > 5) {
                            this.scoreTracker.addScore(-20);
                        }
                    } else {
                        this.scoreTracker.addScore(-100);
                    }
                    break;
                case 2:
                    // passCount starts at 1, so with drawCount 3 the stock can be turned while
                    // passCount is 1 or 2. That gives three passes.
                    stockPile.flipped = this.passCount <= this.drawCount - 1;
                    break;
                default:
            }

            this.stockRecycled = false;
        }

        // The entry saves only the window. A draw does not change stock contents, so no snapshot
        // is needed.
        GameSettings entry = new GameSettings();
        this.clearSelection();
        entry.fromType = 20;
        entry.wasteStart = this.wasteStart;
        entry.wasteEnd = this.wasteEnd;
        if(this.wasteStart >= 0) {
            // Cards of the previous fan slide onto the waste base before the new group is spread.
            for(int slot = this.wasteStart; slot <= this.wasteEnd; ++slot) {
                int cardId = this.stock[slot];
                if(cardId > -1) {
                    this.cards.get(cardId).moveTo(stockPile.offsetX * 2 + this.originX, stockPile.offsetY);
                }
            }
        }

        // The window advances by drawCount and is clipped to the last live slot. With drawCount 3,
        // stockSize 7 and wasteStart 3, the new window is 6..6.
        this.wasteStart += this.drawCount;
        this.wasteEnd = this.wasteStart + this.drawCount - 1;
        if(this.wasteEnd >= this.stockSize) {
            this.wasteEnd = this.stockSize - 1;
        }

        for(int slot = this.wasteStart; slot <= this.wasteEnd; ++slot) {
            // Turned cards jump over with draw order 52 + wasteStart, above every base order.
            // restoreDrawOrder records slot as the order they keep in the fan.
            this.cards.get(this.stock[slot]).jumpTo(stockPile.offsetX * 2 + this.originX + this.wasteGap * (slot - this.wasteStart), stockPile.offsetY, 52 + this.wasteStart);
            this.cards.get(this.stock[slot]).flipToFace();
            CardSprite card = this.cards.get(this.stock[slot]);
            card.restoreDrawOrder = slot;
            card.restoreOnFlip = true;
        }

        this.undoStack.push(entry);
        this.afterUndo = false;
    }

@Override
public final void onReserveCardTouched(CardSprite cardSprite) {
        // A tap on a stock or waste card while something is selected only cancels. With nothing
        // selected, only the top of the fan at wasteEnd can become the source.
        if(this.cardSelected) {
            this.clearSelection();
        } else if(cardSprite.pileIndex == this.wasteEnd) {
            this.onCardTouched(cardSprite);
        }

    }

@Override
public final void saveGame() {
        // The write order here is the save format. Keep it in step with restoreOrDeal.
        try (ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(new File(this.activity.getFilesDir(), "klondike_save.dat")))) {
            stream.writeObject(this.settings);
            stream.writeInt(this.drawCount);
            stream.writeInt(this.stockSize);
            stream.writeInt(this.wasteStart);
            stream.writeInt(this.wasteEnd);
            stream.writeObject(this.stock);
            stream.writeObject(this.foundationTop);
            // columns is written as an array of ArrayLists of Integer ids, all of which Java
            // serialization can write.
            stream.writeObject(this.columns);
            stream.writeObject(this.hiddenCount);
            stream.writeObject(this.columnGap);
            stream.writeLong(this.timeTracker.elapsedSeconds);
            stream.writeInt(this.scoreTracker.score);
            stream.writeInt(this.scoreTracker.mode);
            stream.writeBoolean(this.scoreTracker.saveScore);
            stream.writeBoolean(this.timeTracker.running);
            stream.writeInt(this.passCount);
            stream.writeBoolean(this.stockRecycled);
        } catch (IOException e) {
            // A failed write is only logged. restoreOrDeal later deletes an unreadable file and
            // deals anew.
            e.printStackTrace();
        }

    }

/**
 * Undo. entry.fromType names the source: 1 tableau, 2 waste, 3 foundation, 20 draw, 10 recycle.
 * snapshotStack is popped only for entries with hasSnapshot set, so pushes and pops stay paired.
 */
@Override
public final void undo() {
        if(this.undoStack.isEmpty()) {
            return;
        }

        this.clearSelection();
        GameSettings entry = this.undoStack.pop();
        // The entry's source and target are copied into the live fields, so onIdle later flips and
        // lays out the same columns.
        this.fromPile = entry.fromPile;
        this.toPile = entry.toPile;
        this.toType = entry.toType;
        this.fromType = entry.fromType;
        CardSprite2 stockPile = this.stockView;
        if(this.fromType == 1) {
            this.head = entry.card;
            int rank = this.head.rank;
            int size = this.columns[this.fromPile].size();
            // hiddenCount is restored first, so the flip below targets the card that was hidden
            // before the move.
            this.hiddenCount[this.fromPile] = entry.hiddenCount;
            if(this.toType != 1 && this.toType != 0) {
                if(this.toType == 3) {
                    // The foundation's top id goes back onto the column, and the top steps down
                    // one id. For an ace the id below belongs to another suit, so -1 is stored
                    // instead. Undoing ace id 26 would otherwise leave 25, the previous suit's
                    // king.
                    this.columns[this.fromPile].add(this.foundationTop[this.toPile]--);
                    if(rank == 0) {
                        this.foundationTop[this.toPile] = -1;
                    }
                }
            } else {
                // head and every card after it return to the source column. index stays fixed
                // while last counts down, so a card at index 5 of an 8-card column brings back
                // three cards.
                int last = this.columns[this.toPile].size();
                int index = this.columns[this.toPile].indexOf(this.head.cardId);

                while(index <= --last) {
                    this.columns[this.fromPile].add(this.columns[this.toPile].remove(index));
                }
            }

            int hidden = this.hiddenCount[this.fromPile];
            // The card at index hidden - 1 is the last one meant to be face down. Turning it back
            // over undoes a reveal the move caused.
            if(hidden > 0) {
                this.cards.get((Integer)this.columns[this.fromPile].get(hidden - 1)).flipToBack();
            }

            // size is the source length before the cards came back, which is head's old index, and
            // it sets head's target y.
            this.head.animateTo(this.boardLeft + this.fromPile * this.columnWidth, this.tableauTop + this.hiddenStep * this.hiddenCount[this.fromPile] + this.columnGap[this.fromPile] * (size - this.hiddenCount[this.fromPile]), this.fromPile, 1, size, 53);
        } else if(this.fromType == 2) {
            this.head = entry.card;
            if(this.toType != 1 && this.toType != 0) {
                if(this.toType == 3) {
                    // The waste slot gets the foundation's top id back, and the ace case empties
                    // the foundation as above.
                    this.stock[this.fromPile] = this.foundationTop[this.toPile]--;
                    if(this.head.rank == 0) {
                        this.foundationTop[this.toPile] = -1;
                    }
                }
            } else {
                ArrayList column = this.columns[this.toPile];
                // A waste card sent to a column was appended last, so the last entry returns to
                // its slot.
                this.stock[this.fromPile] = (Integer)column.remove(column.size() - 1);
            }

            // When the played card sat in the fan's first slot, the fan was left empty and
            // shiftWaste spread an earlier group. Those cards slide back to the waste base first.
            if(entry.fromPile == entry.wasteStart && this.wasteStart > -1) {
                for(int slot = this.wasteStart; slot <= this.wasteEnd; ++slot) {
                    this.cards.get(this.stock[slot]).moveTo(stockPile.offsetX * 2 + this.originX, stockPile.offsetY);
                }
            }

            this.wasteStart = entry.wasteStart;
            this.wasteEnd = entry.wasteEnd;
            this.stockSize = entry.stockSize;
            // A snapshot exists only when the play compacted the stock. It puts every card back in
            // its old slot, including the played one, and the slots are registered again.
            if(entry.hasSnapshot) {
                SlotArray snapshot = this.snapshotStack.pop();
                System.arraycopy(snapshot.slots, 0, this.stock, 0, 24);

                for(int slot = 0; slot < this.stockSize; ++slot) {
                    int cardId = this.stock[slot];
                    if(cardId > -1) {
                        this.cards.get(cardId).setPile(slot, 2);
                    }
                }
            }

            // head returns to its fanned position in the restored window.
            this.head.animateTo(stockPile.offsetX * 2 + this.originX + this.wasteGap * (this.fromPile - this.wasteStart), stockPile.offsetY, this.fromPile, 2, this.fromPile, 52);
        } else if(this.fromType == 20) {
            // Undoing a draw turns the drawn group back face down on the stock, skipping empty
            // slots.
            for(int slot = this.wasteEnd; slot >= this.wasteStart; --slot) {
                if(this.stock[slot] >= 0) {
                    this.cards.get(this.stock[slot]).jumpTo(stockPile.offsetX, stockPile.offsetY, slot + 52);
                    this.cards.get(this.stock[slot]).flipToBack();
                    CardSprite card = this.cards.get(this.stock[slot]);
                    card.restoreDrawOrder = card.stockDrawOrder;
                    card.restoreOnFlip = true;
                }
            }

            this.wasteStart = entry.wasteStart;
            this.wasteEnd = entry.wasteEnd;
            // The earlier fan, if there was one, is spread again at its old positions.
            if(this.wasteStart > -1) {
                for(int slot = this.wasteStart; slot <= this.wasteEnd; ++slot) {
                    this.cards.get(this.stock[slot]).moveTo(stockPile.offsetX * 2 + this.originX + this.wasteGap * (slot - this.wasteStart), stockPile.offsetY);
                }
            }
        } else if(this.fromType == 10) {
            // Undoing a recycle restores the window and, when compaction happened, the old stock
            // layout.
            this.wasteStart = entry.wasteStart;
            this.wasteEnd = entry.wasteEnd;
            this.stockSize = entry.stockSize;
            if(entry.hasSnapshot) {
                SlotArray snapshot = this.snapshotStack.pop();
                System.arraycopy(snapshot.slots, 0, this.stock, 0, 24);

                for(int slot = 0; slot < this.stockSize; ++slot) {
                    int cardId = this.stock[slot];
                    if(cardId > -1) {
                        this.cards.get(cardId).setPile(slot, 2);
                    }
                }
            }

            // Cards before the window go face up onto the waste base, and the loop below fans the
            // window's cards again.
            for(int slot = 0; slot < this.wasteStart; ++slot) {
                int cardId = this.stock[slot];
                if(cardId >= 0) {
                    this.cards.get(cardId).jumpTo(stockPile.offsetX * 2 + this.originX, stockPile.offsetY, 52 - slot);
                    this.cards.get(this.stock[slot]).flipToFace();
                    CardSprite card = this.cards.get(this.stock[slot]);
                    card.restoreDrawOrder = slot;
                    card.restoreOnFlip = true;
                }
            }

            for(int slot = this.wasteStart; slot <= this.wasteEnd; ++slot) {
                int cardId = this.stock[slot];
                if(cardId >= 0) {
                    this.cards.get(cardId).jumpTo(stockPile.offsetX * 2 + this.originX + this.wasteGap * (slot - this.wasteStart), stockPile.offsetY, 52 - slot);
                    this.cards.get(this.stock[slot]).flipToFace();
                    CardSprite card = this.cards.get(this.stock[slot]);
                    card.restoreDrawOrder = slot;
                    card.restoreOnFlip = true;
                }
            }

            // Undoing a recycle steps the pass count back only if the draw after it counted the
            // pass; else it clears the pending flag. Then it recomputes whether mode 2 still allows
            // turning the stock.
            if(this.stockRecycled) {
                this.stockRecycled = false;
            } else {
                --this.passCount;
            }
            if(this.scoreTracker.mode == 2) {
                boolean available;
                if(this.passCount > this.drawCount - 1) {
                    available = false;
                } else {
                    available = true;
                }

                stockPile.flipped = available;
            }
        }

        // A separate if rather than else: fromType 3 matched none of the branches above. The card
        // taken from the foundation is the last entry of column toPile and becomes the foundation
        // top again.
        if(this.fromType == 3) {
            ArrayList column = this.columns[this.toPile];
            this.foundationTop[this.fromPile] = (Integer)column.remove(column.size() - 1);
            CardSprite card = this.cards.get(this.foundationTop[this.fromPile]);
            this.head = card;
            card.animateTo(this.boardLeft + (this.fromPile + 3) * this.columnWidth, this.originY / 4, this.fromPile, 3, card.rank, 53);
            // finishMove cleared enabled on this card, and setting it again lets autoPlay use it.
            this.head.enabled = true;
        }

        // Reverses the score change finishMove recorded. afterUndo keeps autoPlay from redoing the
        // move.
        this.scoreTracker.addScore(-entry.scoreDelta);
        this.afterUndo = true;
    }

/**
 * Performs the pending move held in head, fromPile, fromType, toPile and toType. A legal tableau
 * move or any foundation move updates columns, stock or foundationTop, animates the card and
 * pushes an undo entry with its score change. A refused tableau move only sends the card back.
 */
public final void finishMove() {
        this.clearSelection();
        CardSprite card = this.head;
        int rank = card.rank;
        GameSettings entry = new GameSettings();
        SlotArray snapshot = new SlotArray();
        entry.card = card;
        entry.fromPile = this.fromPile;
        entry.toPile = this.toPile;
        entry.toType = this.toType;
        // entry.fromType comes from the card's own pile kind, and undo uses it to pick its branch.
        entry.fromType = card.pileKind;
        boolean revealsCard = false;
        boolean validTableauMove = true;
        // A tableau move stands only in two cases: a non-king lands on a card one rank higher
        // whose color differs, or a king goes to an empty column. Anything else snaps back
        // through applyPendingMove. The foundation branch below does no re-check, so toType 3
        // must only be set after canMoveTo returned true and stored the target in toPile.
        if(this.toType != 1 || rank == 12 || this.tail.rank - 1 != card.rank || card.color == this.tail.color) {
            if(this.toType != 0 || rank != 12) {
                card.applyPendingMove();
                validTableauMove = false;
            }
        }

        // With toType 3 the test above also fails, so the foundation case skips this block after
        // applyPendingMove and is handled further down.
        if(validTableauMove) {
            int size = this.columns[this.toPile].size();
            if(this.head.pileKind == 1) {
                entry.hiddenCount = this.hiddenCount[this.fromPile];
                int last = this.columns[this.fromPile].size();
                int index = this.columns[this.fromPile].indexOf(this.head.cardId);
                // The move turns up a card when the moved run starts right after the hidden cards:
                // with 3 hidden and head at index 3, it reveals one.
                revealsCard = this.hiddenCount[this.fromPile] > 0 && index == this.hiddenCount[this.fromPile];
                // size is the target column's length before the move, so it is head's new index
                // and sets its y.
                this.head.animateTo(this.boardLeft + this.toPile * this.columnWidth, this.tableauTop + this.hiddenStep * this.hiddenCount[this.toPile] + this.columnGap[this.toPile] * (size - this.hiddenCount[this.toPile]), this.toPile, 1, size, 53);

                // index stays fixed as last counts down, so head and every card below it leave the
                // source column in order.
                while(index <= --last) {
                    this.columns[this.toPile].add(this.columns[this.fromPile].remove(index));
                }
            }

            if(this.head.pileKind == 2) {
                this.head.animateTo(this.boardLeft + this.toPile * this.columnWidth, this.tableauTop + this.hiddenStep * this.hiddenCount[this.toPile] + this.columnGap[this.toPile] * (size - this.hiddenCount[this.toPile]), this.toPile, 1, size, 53);
                this.columns[this.toPile].add(this.stock[this.fromPile]);
                // Copy the stock before the slot is cleared, so undo can restore the card. The
                // copy is pushed only when shiftWaste reports a compaction, which keeps it paired
                // with entry.hasSnapshot.
                System.arraycopy(this.stock, 0, snapshot.slots, 0, 24);
                // The emptied slot is marked -1. shiftWaste then narrows the window and compacts
                // when the fan runs out.
                this.stock[this.fromPile] = -1;
                entry.wasteStart = this.wasteStart;
                entry.wasteEnd = this.wasteEnd;
                entry.stockSize = this.stockSize;
                if(this.shiftWaste()) {
                    entry.hasSnapshot = true;
                    this.snapshotStack.push(snapshot);
                }
            }

            if(this.head.pileKind == 3) {
                this.head.animateTo(this.boardLeft + this.toPile * this.columnWidth, this.tableauTop + this.hiddenStep * this.hiddenCount[this.toPile] + this.columnGap[this.toPile] * (size - this.hiddenCount[this.toPile]), this.toPile, 1, size, 53);
                this.head.enabled = false;
                this.columns[this.toPile].add(this.foundationTop[this.fromPile]);
                // An ace leaves the foundation empty. Any other card leaves the next lower id of
                // the same suit on top.
                if(this.cards.get(this.foundationTop[this.fromPile]).rank == 0) {
                    this.foundationTop[this.fromPile] = -1;
                } else {
                    --this.foundationTop[this.fromPile];
                }
            }

            // The score change is stored so undo can subtract it.
            entry.scoreDelta = this.scoreTracker.computeScore(this.fromType, this.toType, revealsCard);
            this.undoStack.push(entry);
            this.afterUndo = false;
        }

        if(this.toType == 3) {
            if(this.fromType == 1) {
                // Taking the last card of a column reveals a card when exactly hiddenCount cards
                // remain in the column.
                revealsCard = this.hiddenCount[this.fromPile] > 0 && this.columns[this.fromPile].size() - 1 == this.hiddenCount[this.fromPile];
                entry.hiddenCount = this.hiddenCount[this.fromPile];
                ArrayList column = this.columns[this.fromPile];
                this.foundationTop[this.toPile] = (Integer)column.remove(column.size() - 1);
                // If head began a run, the card actually moved is the column's last card. The new
                // last card's next link is cut, head is sent back, and head is then replaced by
                // the moved card.
                if(!this.columns[this.fromPile].isEmpty() && this.head.next != null) {
                    this.cards.get((Integer)ListUtil.fromEnd(this.columns[this.fromPile], 1)).next = null;
                    this.head.applyPendingMove();
                }

                this.head = this.cards.get(this.foundationTop[this.toPile]);
                entry.card = this.head;
            }

            if(this.fromType == 2) {
                this.foundationTop[this.toPile] = this.stock[this.fromPile];
                // The same snapshot rule as in the tableau branch above applies here.
                System.arraycopy(this.stock, 0, snapshot.slots, 0, 24);
                this.stock[this.fromPile] = -1;
                entry.wasteStart = this.wasteStart;
                entry.wasteEnd = this.wasteEnd;
                entry.stockSize = this.stockSize;
                if(this.shiftWaste()) {
                    entry.hasSnapshot = true;
                    this.snapshotStack.push(snapshot);
                }
            }

            CardSprite moved = this.head;
            CellSprite foundation = this.foundations[this.toPile];
            moved.animateTo(foundation.x, foundation.y, this.toPile, 3, moved.rank, 53);
            // A card arriving on a foundation is enabled again for later play.
            this.head.enabled = true;
            entry.scoreDelta = this.scoreTracker.computeScore(this.fromType, this.toType, revealsCard);
            this.undoStack.push(entry);
            this.afterUndo = false;
        }
    }

/**
 * Turns up a column's exposed card when it is still face down, lowering hiddenCount. It then
 * rebuilds the next links bottom-up, so each card points to the one below only while they form a
 * run.
 */
public final void updateFaceUp(int column) {
        if(!this.columns[column].isEmpty()) {
            if(!this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1)).faceUp) {
                this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1)).flipToFace();
                --this.hiddenCount[column];
            }

            int size = this.columns[column].size();
            // The exposed card never starts a link.
            this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1)).next = null;
            if(size > 1) {
                int index = size - 2;

                // Link each face-up card to the one below it when they form a descending, alternating run.
                while(index >= 0) {
                    if(this.cards.get((Integer)this.columns[column].get(index)).faceUp && this.cards.get((Integer)this.columns[column].get(index)).rank == this.cards.get((Integer)this.columns[column].get(index + 1)).rank + 1 && this.cards.get((Integer)this.columns[column].get(index)).color != this.cards.get((Integer)this.columns[column].get(index + 1)).color) {
                        this.cards.get((Integer)this.columns[column].get(index)).next = this.cards.get((Integer)this.columns[column].get(index + 1));
                    } else {
                        this.cards.get((Integer)this.columns[column].get(index)).next = null;
                    }

                    --index;
                }
            }
        }

    }

public final void autoPlay() {
        // lowestRank is the smallest foundation top rank, or -1 as soon as a foundation is empty.
        // Tops at ranks 3, 5, 4 and 7 give 3, so cards up to rank 5 qualify. With an empty
        // foundation only ranks 0 and 1 do.
        int lowestRank = 12;

        for(int foundation = 0; foundation < 4; ++foundation) {
            int top = this.foundationTop[foundation];
            if(top < 0) {
                lowestRank = top;
                break;
            }

            if(this.cards.get(top).rank < lowestRank) {
                lowestRank = this.cards.get(this.foundationTop[foundation]).rank;
            }
        }

        // Only cards at most two ranks above the lowest foundation are played automatically.
        if(this.wasteStart > -1) {
            for(int slot = this.wasteStart; slot <= this.wasteEnd; ++slot) {
                if(this.stock[slot] > -1) {
                    // Only the card at wasteEnd is marked targeted, when it could go to a
                    // foundation within the rank limit. Every other fanned card has the mark
                    // removed.
                    if(slot == this.wasteEnd) {
                        CardSprite card = this.cards.get(this.stock[slot]);
                        boolean playable;
                        if(this.cards.get(this.stock[slot]).rank - lowestRank <= 2 && this.canMoveTo(this.stock[slot], 0)) {
                            playable = true;
                        } else {
                            playable = false;
                        }

                        if(playable != card.targeted) {
                            card.targeted = playable;
                        }
                    } else {
                        CardSprite card = this.cards.get(this.stock[slot]);
                        if(card.targeted) {
                            card.targeted = false;
                        }
                    }
                }
            }
        }

        // Undo sets afterUndo, so a card just taken back is not played again at once. Any new move
        // clears it.
        if(this.afterUndo) {
            return;
        }

        // The top waste card auto-plays only with drawCount 1. Otherwise the first tableau bottom
        // card that qualifies is played. enabled is cleared on a card brought down from a
        // foundation, so that card is not sent straight back.
        if(this.wasteEnd < 0 || this.cards.get(this.stock[this.wasteEnd]).rank - lowestRank > 2 || !this.cards.get(this.stock[this.wasteEnd]).enabled || this.drawCount != 1 || !this.canMoveTo(this.stock[this.wasteEnd], 0)) {
            int column;
            for(column = 0; column < 7; ++column) {
                if(!this.columns[column].isEmpty() && this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1)).rank - lowestRank <= 2 && this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1)).enabled && this.canMoveTo((Integer)ListUtil.fromEnd(this.columns[column], 1), 0)) {
                    // The first column from the left whose exposed card qualifies is played.
                    this.head = this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1));
                    this.fromPile = column;
                    this.fromType = 1;
                    break;
                }
            }

            // No column qualified, so nothing is played.
            if(column >= 7) {
                return;
            }
        } else {
            this.head = this.cards.get(this.stock[this.wasteEnd]);
            this.fromPile = this.wasteEnd;
            this.fromType = 2;
        }

        // canMoveTo already stored the target foundation in toPile when it returned true in the
        // test above.
        this.toType = 3;
        this.finishMove();
    }

/**
 * Called after the top waste slot was cleared. It narrows the window by one, and when the window
 * becomes empty it compacts the stock from the old start and moves the window back one drawCount
 * group. It returns true when compaction happened, which tells the caller to keep its stock
 * snapshot.
 */
public final boolean shiftWaste() {
        int end = --this.wasteEnd;
        int size = this.stockSize;
        // When the played card was in the last live slot, stockSize shrinks with it: stockSize 10
        // and wasteEnd 9 leave end 8 and size 9.
        if(end == size - 2) {
            this.stockSize = size - 1;
        }

        int offset = 0;
        boolean shifted = false;
        int start;

        // Once the waste runs out, compact the stock and step the waste window back.
        while(true) {
            start = this.wasteStart;
            if(this.wasteEnd >= start) {
                break;
            }

            this.removeEmptySlots(start);
            int draw = this.drawCount;
            // With drawCount 3 and wasteStart 3, emptying the fan moves the window to 0..2. A
            // start past the live slots resets it to -drawCount.
            int newStart = this.wasteStart = this.wasteStart - draw;
            int remaining = this.stockSize;
            if(newStart >= remaining) {
                this.wasteStart = -draw;
            }

            if((this.wasteEnd = this.wasteStart + draw - 1) >= remaining) {
                this.wasteEnd = remaining - 1;
            }

            // Trailing -1 slots are trimmed so wasteEnd lands on a live card.
            while(this.wasteEnd >= 0 && this.wasteEnd >= this.wasteStart && this.stock[this.wasteEnd] < 0) {
                --this.wasteEnd;
            }

            shifted = true;
        }

        // start now holds the new wasteStart. The new group slides into fanned positions, one
        // wasteGap apart from the waste base.
        if(shifted && start >= 0) {
            for(; start <= this.wasteEnd; ++start) {
                this.cards.get(this.stock[start]).moveTo(this.wasteGap * offset + this.stockView.offsetX * 2 + this.originX, this.stockView.offsetY);
                ++offset;
            }
        }

        return shifted;
    }

/**
 * Finds a foundation that accepts cardId, starting at the given index and wrapping, and stores it
 * in toPile. An ace takes the first empty foundation. Any other card skips empty foundations, then
 * foundations of other suits, within five steps in all, and must be one rank above the top.
 */
public final boolean canMoveTo(int cardId, int foundation) {
        if(this.cards.get(cardId).rank == 0) {
            while(this.foundationTop[foundation] > -1) {
                ++foundation;
                if(foundation > 3) {
                    foundation = 0;
                }
            }
        } else {
            // Both searches share tries. Running out means no foundation of the card's suit was
            // found.
            int tries = 5;

            while(this.foundationTop[foundation] < 0) {
                ++foundation;
                if(foundation > 3) {
                    foundation = 0;
                }

                --tries;
                if(tries == 0) {
                    return false;
                }
            }

            while(this.cards.get(cardId).suit != this.cards.get(this.foundationTop[foundation]).suit) {
                do {
                    ++foundation;
                    if(foundation > 3) {
                        foundation = 0;
                    }
                } while(this.foundationTop[foundation] < 0);

                --tries;
                if(tries == 0) {
                    return false;
                }
            }

            // Example: a rank 1 card of suit 2 with foundations [-1, ace of suit 2, ...] and start
            // 0 steps to 1, matches the suit and rank 0 + 1, so toPile becomes 1.
            if(this.cards.get(cardId).rank != this.cards.get(this.foundationTop[foundation]).rank + 1) {
                return false;
            }
        }

        // Callers read the chosen foundation from toPile, even when they asked for a different
        // one.
        this.toPile = foundation;
        return true;
    }

/**
 * Sets the play state for the cards now in columns and stock: hidden counts, empty foundations,
 * waste window, score, timer, pass count and layout.
 */
public final void resetGame() {
        for(int column = 0; column < 7; ++column) {
            this.columnGap[column] = this.spacing;
            // Column c holds c + 1 cards after a deal, so c of them start hidden.
            this.hiddenCount[column] = column;
        }

        for(int foundation = 0; foundation < 4; ++foundation) {
            this.foundationTop[foundation] = -1;
        }

        this.cardSelected = false;
        this.afterUndo = false;
        this.fromPile = -1;
        this.toPile = -1;
        this.head = null;
        this.tail = null;
        this.fromType = -1;
        this.toType = -1;
        this.gameWon = false;
        this.stockSize = 24;
        int draw = this.drawCount;
        this.wasteEnd = (this.wasteStart = -draw) + draw - 1;
        ScoreCounter2 score = this.scoreTracker;
        switch(score.mode) {
            case 1:
                // Mode 1 starts each deal at zero.
                score.score = 0;
                break;
            case 2:
                // In mode 2 each deal costs 52. The debt carries over to the next deal when
                // saveScore is set and modeChanged is not.
                if(score.modeChanged || !score.saveScore) {
                    score.score = -52;
                } else {
                    score.score -= 52;
                }
                break;
            default:
        }

        score.refresh();
        // modeChanged is cleared once the deal's starting score is set.
        score.modeChanged = false;
        this.animationCount = 0;
        this.undoStack.clear();
        this.snapshotStack.clear();
        this.messageBox.setState(4);

        // Positions come first. updateFaceUp then turns up each column's last card and links the
        // runs.
        this.layoutCards();
        for(int column = 0; column < 7; ++column) {
            this.updateFaceUp(column);
        }

        GameTimer timer = this.timeTracker;
        // The clock restarts at zero for every deal or retry.
        timer.elapsedSeconds = 0L;
        timer.display.post(new UiUpdater(timer, 2));
        this.timeTracker.startTimer();
        if(this.blocked) {
            this.timeTracker.stopTimer();
        }

        // passCount counts passes through the stock, starting at 1 for the first.
        this.passCount = 1;
        this.stockRecycled = false;
        if(this.scoreTracker.mode == 2) {
            // With drawCount 1 this is false, so mode 2 allows no recycle at all. With drawCount 3
            // it stays true until passCount reaches 3.
            this.stockView.flipped = 1 <= this.drawCount - 1;
        } else {
            this.stockView.flipped = true;
        }

        // dirty makes drawOverlay sort the draw order again on the next frame.
        this.dirty = true;
        // Cards that can be played at once go to the foundations unless the game is blocked.
        if(!this.blocked) {
            this.autoPlay();
        }

    }
}
