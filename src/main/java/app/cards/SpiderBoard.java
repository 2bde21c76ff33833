/*
 * Runs a two-deck Spider solitaire game with 104 card sprites. Sprite indices live in ten column
 * lists and a 50-card stock, and hiddenCounts marks how many cards at the top of each column are
 * face down. Touches arrive through onTouch, which passes them to card callbacks or to onDropAt;
 * these set fromPile, toPile, head and tail and the action codes in cardWidth and cardHeight, then
 * call onCommitMove. onCommitMove changes the lists, animates the first card, queues the rest in
 * pendingCards for onMoveStart, and pushes a RankState that undo pops. onIdle then flips and
 * relinks columns, respaces them, scores, detects a loss or a win, and starts removing runs found
 * by flipTopCard; saveGame and restoreOrDeal keep the board in a serialized file.
 */
package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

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

public final class SpiderBoard extends GameLogic {
    /**
     * Each column holds Integer indices into cards, top of the pile first. restoreOrDeal replaces
     * this whole array with the deserialized one.
     */
    public ArrayList columns[];
    /**
     * Snapshot of the opening deal, filled by startNewGame and copied back by retryGame.
     */
    public final ArrayList savedColumns[] = new ArrayList[10];
    /**
     * Stock card indices; a deal removes ten from the end and an undone deal appends them again.
     */
    public ArrayList stock;
    public final ArrayList savedStock;
    /**
     * Card indices waiting to be placed one per onMoveStart call, after onCommitMove or undo has
     * animated the first card directly.
     */
    public final ArrayList pendingCards;
    /**
     * Per column, the number of face-down cards at its top; position i is face up when i >=
     * hiddenCounts[column].
     */
    public int hiddenCounts[];
    /**
     * Per column, the vertical gap between face-up cards; spaceColumn may lower it but never sets
     * it above spacing.
     */
    public int columnSpacing[];
    /**
     * Top cards of finished 13-card runs found by flipTopCard, removed one at a time from onIdle.
     */
    public final ArrayList completedRuns;
    public final Stack undoStack;
    /**
     * One highlight per column, blinked by onStockTouched when a column is empty.
     */
    public final SpiderHighlight flashes[];
    public final int columnWidth;
    public final int leftMargin;
    public final int topY;
    public final int bottomMargin;
    /**
     * Chooses how onMoveStart places queued cards: 1 deal onto columns, 2 undone deal back onto
     * the stock, 3 run removal, 4 undone run removal.
     */
    public int moveMode;
    /**
     * In mode 1 the next column to receive a dealt card; counted down in mode 2.
     */
    public int dealIndex;
    /**
     * In mode 2 the next stock depth, in mode 4 the next depth in dropColumn.
     */
    public int dealDepth;
    public int dropColumn;
    /**
     * Stays -1 until a game is dealt or loaded. loadCardImages needs 8 / suitCount copies of
     * suitCount suits to fill all 104 sprites, which holds for 1, 2 and 4.
     */
    public int suitCount;
    public boolean hasSelection;
    /**
     * Set by undoing a run removal so onIdle performs one more undo.
     */
    public boolean pendingUndo;
    public final GameScoreCounter scoreView;
    public final GameScoreCounter stepView;
    public final MessageBox statusPanel;

    public SpiderBoard(BaseGameActivity activity, int width, int height) {
        super(activity);
        this.columns = new ArrayList[10];
        this.stock = new ArrayList();
        this.savedStock = new ArrayList();
        this.pendingCards = new ArrayList();
        this.hiddenCounts = new int[10];
        this.columnSpacing = new int[10];
        this.completedRuns = new ArrayList();
        this.undoStack = new Stack();
        this.flashes = new SpiderHighlight[10];
        this.viewWidth = width;
        this.viewHeight = height;
        // Card width is a fourteenth of the view width and card height 1.37 times that. For a
        // width of 1400: originX 100, originY 137, spacing 54, hiddenStep 17, columnWidth 140 and
        // leftMargin 70 - 50 = 20.
        this.originX = width / 14;
        this.originY = (int)((double)this.originX * 1.37D);
        this.spacing = this.originY * 2 / 5;
        this.hiddenStep = this.originY / 8;
        this.columnWidth = width / 10;
        this.leftMargin = this.columnWidth / 2 - this.originX / 2;
        this.topY = this.leftMargin;
        this.bottomMargin = activity.buttonSize;
        this.gameInProgress = false;
        this.suitCount = -1;
        CardBitmaps.loadBitmaps(activity, this.originX, this.originY);

        int i;
        // Two decks' worth of sprites, created without images; loadCardImages gives them faces,
        // ranks and suits.
        for(i = 0; i < 104; ++i) {
            CardSprite card = new CardSprite(this, null, 0, 0, 0);
            this.cards.add(card);
        }

        for(i = 0; i < 10; ++i) {
            this.columns[i] = new ArrayList();
            this.savedColumns[i] = new ArrayList();
            // Each highlight sits at the top-left card slot of its column.
            this.flashes[i] = new SpiderHighlight(activity, this.columnWidth * i + this.leftMargin, this.topY, this.originX, this.originY);
        }

        this.scoreView = new GameScoreCounter(activity.findViewById(R.id.scoreShower), this.handler, this);
        this.stepView = new GameScoreCounter(activity.findViewById(R.id.stepShower), this.handler, this);
        this.statusPanel = new MessageBox(activity, width / 2, height / 2, height / 14);
    }

    @Override
    public final void onCardTouched(CardSprite card) {
        if (!this.hasSelection) {
            // drawOrder serves here as the card's position in its column.
            int depth = card.drawOrder;
            int column = card.pileIndex;
            int runStart = this.columns[column].size() - 1;

            // walk up the column while the card above is linked to the one below it
            while(runStart > 0) {
                CardSprite above = this.cards.get((Integer)this.columns[column].get(runStart - 1));
                if (above.next == null) {
                    break;
                }

                --runStart;
            }

            // A tap above the linked run selects the run's top, while a tap inside it selects the
            // tapped card. With 8 cards where positions 5 to 7 are linked, runStart walks 7 to 5
            // and stops at 4; tapping position 2 selects 5 and tapping 6 selects 6.
            int selected = Math.max(depth, runStart);
            this.head = this.cards.get((Integer)this.columns[column].get(selected));
            this.fromPile = this.head.pileIndex;
            // cardWidth 1 marks a card move for onCommitMove and onIdle.
            this.cardWidth = 1;
            this.head.setSelected(true);
            this.hasSelection = true;
        } else {
            int column = card.pileIndex;
            // A tap on the same column as the selection only clears it.
            if (column != this.fromPile) {
                this.tail = this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1));
                this.toPile = this.tail.pileIndex;
                this.cardHeight = 1;
                this.onCommitMove();
            } else if (this.hasSelection) {
                this.hasSelection = false;
                this.head.setSelected(false);
            }

        }
    }

    @Override
    public final void restoreOrDeal(Object settings) {
        ScoreCounter2 score = this.scoreView;
        Context context = this.activity;
        FileInputStream file = null;
        ObjectInputStream stream = null;
        boolean failed = false;

        try {
            try {
                // A missing file throws FileNotFoundException, an IOException, so it takes the
                // same path as a corrupt file.
                file = new FileInputStream(new File(context.getFilesDir(), "spider_save.dat"));
                stream = new ObjectInputStream(file);
                // The values are read in the order saveGame writes them.
                this.settings = stream.readObject();
                this.stock = (ArrayList)stream.readObject();
                this.columns = (ArrayList[])stream.readObject();
                this.hiddenCounts = (int[])stream.readObject();
                this.columnSpacing = (int[])stream.readObject();
                score.setScore(stream.readInt());
                this.stepView.setScore(stream.readInt());
                this.suitCount = stream.readInt();
            } finally {
                if (file != null) {
                    file.close();
                }
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            failed = true;
        }

        if (failed) {
            (new File(context.getFilesDir(), "spider_save.dat")).delete();
            this.startNewGame(settings);
        } else {
            boolean allEmpty = true;

            for(int column = 0; column < 10; ++column) {
                if (!this.columns[column].isEmpty()) {
                    allEmpty = false;
                }
            }

            // A loaded board is kept only if it still has cards somewhere and its score is not 0,
            // the score at which onIdle ends the game.
            if (!(allEmpty && this.stock.isEmpty()) && score.score != 0) {
                this.loadCardImages();
                this.layoutCards();
            } else {
                this.startNewGame(settings);
            }
        }

    }

    @Override
    public final void onIdle() {
        // Forces drawOverlay to resort cards, since depths have changed.
        this.dirty = true;
        if (this.pendingUndo) {
            this.pendingUndo = false;
            this.undo();
        } else {
            if (this.cardHeight == 3) {
                // A removed run earns 100 points, which undo takes back.
                this.scoreView.addScore(100);
            }

            int mode = this.cardWidth;
            if (mode != 1) {
                if (mode == 2) {
                    // A deal adds a card to every column, so all ten are flipped and respaced.
                    for(int column = 0; column < 10; ++column) {
                        this.flipTopCard(column);
                    }

                    for(int column = 0; column < 10; ++column) {
                        this.spaceColumn(column);
                    }
                }
            } else {
                // The source column may now end in a face-down card, which is turned up and
                // relinked.
                this.flipTopCard(this.fromPile);
                this.spaceColumn(this.fromPile);
                int step = this.cardHeight;
                // Step 3 removes a run and has no target column, so only steps 0 and 1 respace
                // toPile.
                if (step == 1 || step == 0) {
                    this.flipTopCard(this.toPile);
                    this.spaceColumn(this.toPile);
                }
            }

            // Scores fall by one per move from 500, and reaching 0 ends the game and clears undo
            // history.
            if (this.scoreView.score == 0) {
                this.undoStack.clear();
                this.gameInProgress = false;
                this.statusPanel.setState(6);
            } else if (this.cardHeight == 3 && this.stock.isEmpty()) {
                boolean cleared = true;

                for(int column = 0; column < 10; ++column) {
                    if (!this.columns[column].isEmpty()) {
                        cleared = false;
                        break;
                    }
                }

                if (cleared) {
                    this.undoStack.clear();
                    this.gameInProgress = false;
                    this.statusPanel.setStateWithScore(7, true, this.scoreView.score);
                    this.reportWin(this.scoreView.score);
                }
            }

            // Resetting the action codes keeps a later onIdle from repeating this work.
            this.cardHeight = -1;
            this.cardWidth = -1;
            // Queued runs are taken one at a time and only while no animation runs, each through
            // step 3 of onCommitMove.
            if (this.animationCount == 0 && !this.completedRuns.isEmpty()) {
                this.head = (CardSprite)this.completedRuns.remove(0);
                this.fromPile = this.head.pileIndex;
                this.cardWidth = 1;
                this.cardHeight = 3;
                this.onCommitMove();
            }

        }
    }

    /**
     * Handles a tap that hit no card. While a run is selected it targets the tapped column, where an
     * empty column is step 0 and a non-empty one is step 1. Otherwise it selects the column's
     * bottom card.
     */
    @Override
    public final void onDropAt(int x, int y) {
        // The min keeps taps in the leftover strip at the right edge on column 9: with a width of
        // 1405, columnWidth is 140, and x = 1404 gives 10, capped to 9.
        int column = Math.min(9, x / this.columnWidth);
        if (this.hasSelection) {
            if (this.columns[column].isEmpty()) {
                this.cardHeight = 0;
            } else {
                this.tail = this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1));
                this.cardHeight = 1;
            }

            this.toPile = column;
            this.onCommitMove();
        } else if (!this.columns[column].isEmpty()) {
            CardSprite card = this.head = this.cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1));
            this.fromPile = column;
            this.cardWidth = 1;
            card.setSelected(true);
            this.hasSelection = true;
        }

    }

    @Override
    public final void onUnblocked() {
    }

    @Override
    public final void startNewGame(Object settings) {
        super.startNewGame(settings);
        int suits = this.suitCount;
        if (settings != null) {
            suits = (Integer)settings;
        }

        // Images are loaded again when the suit count changes or when the sprites have never had
        // images.
        if (this.suitCount != suits || this.cards.get(0).image == null) {
            this.suitCount = suits;
            this.loadCardImages();
        }

        // Marks sprite indices already dealt, so each of the 104 is used once.
        int[] used = new int[104];

        for(int i = 0; i < 104; ++i) {
            used[i] = 0;
        }

        Random random = new Random();

        for(int column = 0; column < 10; ++column) {
            this.columns[column].clear();
            this.savedColumns[column].clear();
            int count;
            if (column < 4) {
                count = 6;
            } else {
                count = 5;
            }

            // Every card but the last in each column starts face down.
            this.hiddenCounts[column] = count - 1;
            this.columnSpacing[column] = this.spacing;

            for(int i = 0; i < count; ++i) {
                // A random start probes forward, wrapping from 103 to 0, to the next unused index;
                // this always ends because fewer than 104 cards have been dealt at that point.
                int next = random.nextInt(104);

                while(used[next] == 1) {
                    ++next;
                    if (next > 103) {
                        next = 0;
                    }
                }

                this.columns[column].add(next);
                ++used[next];
            }

            this.savedColumns[column].clear();
            // These snapshots of the deal let retryGame replay the same game from the start.
            this.savedColumns[column].addAll(this.columns[column]);
        }

        this.stock.clear();
        this.savedStock.clear();

        for(int i = 0; i < 50; ++i) {
            int next = random.nextInt(104);

            while(used[next] == 1) {
                ++next;
                if (next > 103) {
                    next = 0;
                }
            }

            this.stock.add(next);
            ++used[next];
        }

        this.savedStock.clear();
        this.savedStock.addAll(this.stock);
        this.gameInProgress = true;
        // Each game starts at 500 points; moves cost 1 and removed runs add 100.
        this.scoreView.setScore(500);
        this.stepView.setScore(0);
        this.layoutCards();
    }

    /**
     * The draw order is rebuilt only when dirty, sorting cards by their drawOrder value.
     */
    @Override
    public final void drawOverlay(Canvas canvas, Paint paint) {
        ArrayList cards = this.cards;
        if (this.dirty) {
            this.drawOrder.clear();

            for(int i = 0; i < 104; ++i) {
                // Each entry pairs a sprite's drawOrder with its index in cards, so sorting gives
                // the painting order.
                this.drawOrder.add(new IntPair(((CardSprite)cards.get(i)).drawOrder, i));
            }

            Collections.sort(this.drawOrder, this.drawOrderComparator);
            this.dirty = false;
        }

        SpiderHighlight[] highlights = this.flashes;
        int count = highlights.length;

        for(int i = 0; i < count; ++i) {
            SpiderHighlight highlight = highlights[i];
            if (highlight.framesLeft > 0) {
                // Each frame lowers framesLeft by one, and the bitmap is drawn only when
                // framesLeft % 10 is 6 to 9. So the 50 set by onStockTouched gives five blinks of
                // four frames each.
                if (highlight.framesLeft % 10 > 5) {
                    canvas.drawBitmap(highlight.highlight, highlight.x, highlight.y, highlight.paint);
                }

                --highlight.framesLeft;
            }
        }

        // Cards are painted in the sorted order, and the status panel goes last so it covers them.
        Iterator iterator = this.drawOrder.iterator();

        while(iterator.hasNext()) {
            ((CardSprite)cards.get(((IntPair)iterator.next()).index)).draw(canvas, paint);
        }

        this.statusPanel.draw(canvas);
    }

    @Override
    public final void onTouch(Triplet event) {
        if (this.scoreView.score != 0) {
            int action = event.action;
            int x = event.x;
            int y = event.y;
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    this.dragCard = null;
                    // The bottom strip of height bottomMargin is the stock area, where the first
                    // stock card whose vertical span holds y is taken.
                    if (y >= this.viewHeight - this.bottomMargin) {
                        Iterator stockIterator = this.stock.iterator();

                        while(stockIterator.hasNext()) {
                            CardSprite card = this.cards.get((Integer)stockIterator.next());
                            if (y >= card.getPosition().y && y <= card.getPosition().y + this.originY) {
                                this.dragCard = card;
                                break;
                            }
                        }
                    } else {
                        // viewWidth / 10 is the same as columnWidth, so this finds the same column
                        // as onDropAt.
                        Iterator columnIterator = this.columns[Math.min(9, x / (this.viewWidth / 10))].iterator();

                        while(columnIterator.hasNext()) {
                            CardSprite card = this.cards.get((Integer)columnIterator.next());
                            if (y >= card.getPosition().y && y <= card.getPosition().y + this.originY) {
                                // There is no break here, so where cards overlap the last match in
                                // column order, the one lower in the column, is taken.
                                this.dragCard = card;
                            }
                        }
                    }

                    if (this.dragCard != null) {
                        // A second touch within 250 ms of the last one counts as a double tap and
                        // goes to doubleTap instead of touch.
                        if (System.currentTimeMillis() - this.lastTouchTime > 250L) {
                            this.dragCard.touch(x, y);
                        } else {
                            this.dragCard.doubleTap();
                        }

                        this.lastTouchTime = System.currentTimeMillis();
                    } else {
                        // A touch that hit no card goes to onDropAt, which targets or selects by
                        // column.
                        this.onDropAt(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (this.dragCard != null) {
                        this.dragCard.endDrag();
                        this.dragCard = null;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.dragCard != null) {
                        this.dragCard.drag(x, y);
                    }
            }

        }
    }

    @Override
    public final void onMoveStart() {
        if (!this.pendingCards.isEmpty()) {
            int cardIndex = (Integer)this.pendingCards.remove(0);
            ArrayList cards = this.cards;
            int top = this.topY;
            int colWidth = this.columnWidth;
            int left = this.leftMargin;
            switch(this.moveMode) {
                case 1: {
                    // The dealt card is already in the column list, so its depth is size - 1. The
                    // y position is top plus hiddenStep for each hidden card plus spacing for
                    // each open card above it.
                    int depth = this.columns[this.dealIndex].size() - 1;
                    int hidden = this.hiddenCounts[this.dealIndex];
                    ((CardSprite)cards.get(cardIndex)).animateTo(colWidth * this.dealIndex + left, (depth - hidden) * this.columnSpacing[this.dealIndex] + (this.hiddenStep * hidden + top), this.dealIndex, 1, depth, 53);
                    ((CardSprite)cards.get(cardIndex)).flipToFace();
                    ++this.dealIndex;
                    break;
                }
                case 2:
                    ((CardSprite)cards.get(cardIndex)).animateTo(this.viewWidth - this.originX - left - (this.dealDepth - 1) / 10 * left, this.viewHeight - this.bottomMargin, this.dealDepth, 2, this.dealDepth, 53);
                    ((CardSprite)cards.get(cardIndex)).flipToBack();
                    ++this.dealDepth;
                    --this.dealIndex;
                    break;
                case 3:
                    ((CardSprite)cards.get(cardIndex)).animateTo(this.viewWidth, this.viewHeight, 0, 3, 0, 53);
                    break;
                case 4: {
                    int hidden = this.hiddenCounts[this.dropColumn];
                    ((CardSprite)cards.get(cardIndex)).animateTo(colWidth * this.dropColumn + left, (this.dealDepth - hidden) * this.columnSpacing[this.dropColumn] + (this.hiddenStep * hidden + top), this.dropColumn, 1, this.dealDepth, 53);
                    ++this.dealDepth;
                }
            }

        }
    }

    @Override
    public final void retryGame() {
        if (this.gameInProgress) {
            super.retryGame();

            for(int column = 0; column < 10; ++column) {
                this.columns[column].clear();
                this.columns[column].addAll(this.savedColumns[column]);
                int count;
                if (column < 4) {
                    count = 6;
                } else {
                    count = 5;
                }

                // Hidden counts are reset to their values after a deal, since the snapshot stores
                // only card order.
                this.hiddenCounts[column] = count - 1;
                this.columnSpacing[column] = this.spacing;
            }

            this.stock.clear();
            this.stock.addAll(this.savedStock);
            this.scoreView.setScore(500);
            this.stepView.setScore(0);
            // layoutCards also clears undo history and queued runs, so the retry starts clean.
            this.layoutCards();
        }
    }

    @Override
    public final void onStockTouched() {
        boolean canDeal = true;

        // a new row may only be dealt when no column is empty
        for(int column = 0; column < 10; ++column) {
            if (this.columns[column].isEmpty()) {
                this.flashes[column].framesLeft = 50;
                canDeal = false;
            }
        }

        // A deal is action code 2 in onCommitMove.
        if (canDeal) {
            this.cardWidth = 2;
            this.onCommitMove();
        }

    }

    /**
     * Saves the board so that restoreOrDeal can restore it.
     */
    @Override
    public final void saveGame() {
        ObjectOutputStream stream = null;

        try {
            try {
                // Fields are written in the exact order restoreOrDeal reads them back. Adding,
                // removing or reordering a field here must be matched there, or the load fails and
                // the save is deleted.
                stream = new ObjectOutputStream(new FileOutputStream(new File(this.activity.getFilesDir(), "spider_save.dat")));
                stream.writeObject(this.settings);
                stream.writeObject(this.stock);
                stream.writeObject(this.columns);
                stream.writeObject(this.hiddenCounts);
                stream.writeObject(this.columnSpacing);
                // Scores are stored as plain ints, not as the counter objects.
                stream.writeInt(this.scoreView.score);
                stream.writeInt(this.stepView.score);
                stream.writeInt(this.suitCount);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void undo() {
        if (this.hasSelection) {
            this.hasSelection = false;
            this.head.setSelected(false);
        }

        if (this.undoStack.isEmpty()) {
            return;
        }

        RankState state = (RankState)this.undoStack.pop();
        this.cardWidth = state.fromType;
        this.cardHeight = state.toType;
        ArrayList pending = this.pendingCards;
        ArrayList cards = this.cards;
        int left = this.leftMargin;
        if (state.fromType != 1) {
            if (state.fromType == 2) {
                int stockSize = this.stock.size();

                // put the last dealt row back onto the stock, right to left
                for(int column = 9; column >= 0; --column) {
                    // Column 9's card animates now and the other nine are queued. Going from 9
                    // down to 0 appends column 9 first and column 0 last, so column 0's card ends
                    // up at the stock's end, where the deal had taken it from.
                    if (column == 9) {
                        ((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1))).flipToBack();
                        CardSprite card = (CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[column], 1));
                        // For column 9 the depth is just stockSize, the first free stock depth.
                        int depth = 9 - column + stockSize;
                        card.animateTo(this.viewWidth - this.originX - left - stockSize / 10 * left, this.viewHeight - this.bottomMargin, depth, 2, depth, 53);
                    } else {
                        pending.add(ListUtil.fromEnd(this.columns[column], 1));
                    }

                    ArrayList columnCards = this.columns[column];
                    this.stock.add(columnCards.remove(columnCards.size() - 1));
                }

                this.moveMode = 2;
                this.dealIndex = 8;
                // The queued cards for columns 8 to 0 take the depths that follow, stockSize + 1
                // to stockSize + 9.
                this.dealDepth = stockSize + 1;
            }

            // An undone deal costs no points and adds no step.
            return;
        }

        GameScoreCounter score = this.scoreView;
        int top = this.topY;
        int colWidth = this.columnWidth;
        switch(state.toType) {
            case 0: {
                this.toPile = state.toPile;
                this.fromPile = state.fromPile;
                // The saved count was recorded before onIdle flipped the uncovered card, so
                // restoring it shows whether the source's end card must be turned back down.
                this.hiddenCounts[this.fromPile] = state.hiddenCount;
                if (!this.columns[this.fromPile].isEmpty()) {
                    int depth = ((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[this.fromPile], 1))).drawOrder;
                    if (depth < this.hiddenCounts[this.fromPile]) {
                        ((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[this.fromPile], 1))).flipToBack();
                    }
                }

                int size = this.columns[this.fromPile].size();
                // The run went to an empty column, so it begins at index 0 there.
                CardSprite moved = (CardSprite)cards.get((Integer)this.columns[this.toPile].get(0));
                int hidden = this.hiddenCounts[this.fromPile];
                moved.animateTo(colWidth * this.fromPile + left, (size - hidden) * this.columnSpacing[this.fromPile] + (this.hiddenStep * hidden + top), this.fromPile, 1, size, 53);
                int remaining = this.columns[this.toPile].size();

                // Removing index 0 each time moves the run back in its original order.
                while(--remaining >= 0) {
                    this.columns[this.fromPile].add(this.columns[this.toPile].remove(0));
                }
                break;
            }
            case 1: {
                this.toPile = state.toPile;
                this.fromPile = state.fromPile;
                this.hiddenCounts[this.fromPile] = state.hiddenCount;
                if (!this.columns[this.fromPile].isEmpty()) {
                    int depth = ((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[this.fromPile], 1))).drawOrder;
                    if (depth < this.hiddenCounts[this.fromPile]) {
                        ((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[this.fromPile], 1))).flipToBack();
                    }
                }

                int size = this.columns[this.fromPile].size();
                // targetSize is the index in the target where the moved run begins.
                CardSprite moved = (CardSprite)cards.get((Integer)this.columns[this.toPile].get(state.targetSize));
                int hidden = this.hiddenCounts[this.fromPile];
                moved.animateTo(colWidth * this.fromPile + left, (size - hidden) * this.columnSpacing[this.fromPile] + (this.hiddenStep * hidden + top), this.fromPile, 1, size, 53);
                int sourceSize = this.columns[this.toPile].size();

                // Everything from targetSize down is moved back, which is exactly the cards the move
                // appended to the target.
                for(int i = sourceSize - 1; state.targetSize <= i; --i) {
                    this.columns[this.fromPile].add(this.columns[this.toPile].remove(state.targetSize));
                }
                break;
            }
            // Puts the 13 removed cards back on their column and takes back the 100 points.
            case 3: {
                this.fromPile = state.fromPile;
                this.hiddenCounts[this.fromPile] = state.hiddenCount;
                if (!this.columns[this.fromPile].isEmpty()) {
                    int depth = ((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[this.fromPile], 1))).drawOrder;
                    if (depth < this.hiddenCounts[this.fromPile]) {
                        ((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[this.fromPile], 1))).flipToBack();
                    }
                }

                int size = this.columns[this.fromPile].size();

                // bring the removed run of 13 back onto its column
                for(int i = 0; i < 13; ++i) {
                    if (i == 0) {
                        CardSprite card = (CardSprite)cards.get(state.runCards[i]);
                        int hidden = this.hiddenCounts[this.fromPile];
                        card.animateTo(colWidth * this.fromPile + left, this.hiddenStep * hidden + top + (size - hidden) * this.columnSpacing[this.fromPile], this.fromPile, 1, size, 53);
                    } else {
                        pending.add(state.runCards[i]);
                    }

                    this.columns[this.fromPile].add(state.runCards[i]);
                }

                this.moveMode = 4;
                this.dealDepth = size + 1;
                this.dropColumn = this.fromPile;
                score.addScore(-100);
                // Clearing completedRuns right after flipTopCard keeps the run it finds from being
                // queued for removal again.
                this.flipTopCard(this.fromPile);
                this.completedRuns.clear();
                // Undoing a run removal also undoes the move that completed it: onIdle sees
                // pendingUndo once the cards have landed and calls undo again.
                this.pendingUndo = true;
                // The return skips the step cost below; the move undone next pays it.
                return;
            }
            default:
                return;
        }

        // Undoing a move still costs a point and counts as a step.
        score.addScore(-1);
        ScoreCounter2 steps = this.stepView;
        ++steps.score;
        steps.refresh();
    }

    /**
     * Carries out the action set in cardWidth and cardHeight, and pushes an undo record for it
     * unless the move is refused.
     */
    public final void onCommitMove() {
        if (this.hasSelection) {
            this.hasSelection = false;
            this.head.setSelected(false);
        }

        RankState state = new RankState();
        ArrayList pending = this.pendingCards;
        ArrayList cards = this.cards;
        int top = this.topY;
        int colWidth = this.columnWidth;
        int left = this.leftMargin;
        switch(this.cardWidth) {
            case 1:
                GameScoreCounter score = this.scoreView;
                ScoreCounter2 steps = this.stepView;
                switch(this.cardHeight) {
                    // Step 0 moves to an empty column with no rank check; every card from head to
                    // the column's end goes across.
                    case 0: {
                        int size = this.columns[this.fromPile].size();
                        // indexOf finds head by cardId, which matches its index in cards (see
                        // loadCardImages).
                        int from = this.columns[this.fromPile].indexOf(this.head.cardId);
                        this.head.animateTo(colWidth * this.toPile + left, this.topY, this.toPile, 1, 0, 53);

                        // Removing at the same index shifts the next card into it. With size 8 and
                        // from 5, three passes each remove index 5 and move the cards across in
                        // their original order.
                        while(from <= --size) {
                            this.columns[this.toPile].add(this.columns[this.fromPile].remove(from));
                        }

                        score.addScore(-1);
                        ++steps.score;
                        steps.refresh();
                        state.fromType = 1;
                        state.toType = 0;
                        state.fromPile = this.fromPile;
                        state.toPile = this.toPile;
                        // Recorded before onIdle flips the uncovered card, for undo to restore.
                        state.hiddenCount = this.hiddenCounts[state.fromPile];
                        break;
                    }
                    case 1: {
                        CardSprite moving = this.head;
                        int rank = moving.rank;
                        // a king cannot be placed on a card, others go onto the next higher rank
                        if (rank == 12 || rank + 1 != this.tail.rank) {
                            moving.applyPendingMove();
                            // a refused move leaves no undo record
                            return;
                        } else {
                            int size = this.columns[this.fromPile].size();
                            int from = this.columns[this.fromPile].indexOf(this.head.cardId);
                            int targetSize = this.columns[this.toPile].size();
                            // The target's old size is where the moved run will begin, which undo
                            // needs to split it off again.
                            state.targetSize = targetSize;
                            int hidden = this.hiddenCounts[this.toPile];
                            this.head.animateTo(colWidth * this.toPile + left, (targetSize - hidden) * this.columnSpacing[this.toPile] + (this.hiddenStep * hidden + top), this.toPile, 1, targetSize, 53);

                            while(from <= --size) {
                                this.columns[this.toPile].add(this.columns[this.fromPile].remove(from));
                            }

                            score.addScore(-1);
                            ++steps.score;
                            steps.refresh();
                            state.fromType = 1;
                            state.toType = 1;
                            state.fromPile = this.fromPile;
                            state.toPile = this.toPile;
                            state.hiddenCount = this.hiddenCounts[state.fromPile];
                        }
                        break;
                    }
                    // Step 3 takes the 13 cards off the column's end, where flipTopCard finds
                    // finished runs.
                    case 3:
                        // take a finished run of 13 off the column
                        for(int i = 0; i < 13; ++i) {
                            ArrayList columnCards = this.columns[this.fromPile];
                            int cardIndex = (Integer)columnCards.remove(columnCards.size() - 1);
                            if (i == 0) {
                                ((CardSprite)cards.get(cardIndex)).animateTo(this.viewWidth, this.viewHeight, 0, 3, 0, 53);
                            } else {
                                pending.add(cardIndex);
                            }

                            // The cards come off from the bottom up and are stored in reverse, so
                            // runCards[0] is the run's top card. This lets undo re-add them in
                            // column order.
                            state.runCards[12 - i] = cardIndex;
                            ((CardSprite)cards.get(cardIndex)).next = null;
                        }

                        // Mode 3 tells onMoveStart to send the 12 queued cards after the first
                        // one.
                        this.moveMode = 3;
                        state.fromType = 1;
                        state.toType = 3;
                        state.fromPile = this.fromPile;
                        state.hiddenCount = this.hiddenCounts[state.fromPile];
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // deal one card from the stock onto every column
                for(int column = 0; column < 10; ++column) {
                    ArrayList stockCards = this.stock;
                    int cardIndex = (Integer)stockCards.remove(stockCards.size() - 1);
                    if (column == 0) {
                        int size = this.columns[column].size();
                        CardSprite card = (CardSprite)cards.get(cardIndex);
                        int hidden = this.hiddenCounts[column];
                        card.animateTo(colWidth * column + left, (size - hidden) * this.columnSpacing[column] + (this.hiddenStep * hidden + top), column, 1, size, 53);
                        ((CardSprite)cards.get(cardIndex)).flipToFace();
                    } else {
                        pending.add(cardIndex);
                    }

                    this.columns[column].add(cardIndex);
                }

                this.moveMode = 1;
                this.dealIndex = 1;
                state.fromType = 2;
                break;
        }

        // Every path that reaches here leaves an undo record; only the refused step 1 returns
        // earlier.
        this.undoStack.push(state);
    }

    /**
     * Gives each sprite its scaled face bitmap, rank and suit for the current suitCount.
     */
    public final void loadCardImages() {
        // Fifty-two drawables in four groups of 13, ranks in order within each group, so the one
        // for suit s and rank r sits at s * 13 + r.
        int[] drawables = new int[]{R.drawable.chervia, R.drawable.chervi2, R.drawable.chervi3, R.drawable.chervi4, R.drawable.chervi5, R.drawable.chervi6, R.drawable.chervi7, R.drawable.chervi8, R.drawable.chervi9, R.drawable.chervi10, R.drawable.chervij, R.drawable.cherviq, R.drawable.chervik, R.drawable.pikia, R.drawable.piki2, R.drawable.piki3, R.drawable.piki4, R.drawable.piki5, R.drawable.piki6, R.drawable.piki7, R.drawable.piki8, R.drawable.piki9, R.drawable.piki10, R.drawable.pikij, R.drawable.pikiq, R.drawable.pikik, R.drawable.bubnia, R.drawable.bubni2, R.drawable.bubni3, R.drawable.bubni4, R.drawable.bubni5, R.drawable.bubni6, R.drawable.bubni7, R.drawable.bubni8, R.drawable.bubni9, R.drawable.bubni10, R.drawable.bubnij, R.drawable.bubniq, R.drawable.bubnik, R.drawable.krestia, R.drawable.kresti2, R.drawable.kresti3, R.drawable.kresti4, R.drawable.kresti5, R.drawable.kresti6, R.drawable.kresti7, R.drawable.kresti8, R.drawable.kresti9, R.drawable.kresti10, R.drawable.krestij, R.drawable.krestiq, R.drawable.krestik};
        int copy = 0;
        int cardIndex = 0;

        // the 104 cards are made of 8 / suitCount copies of suitCount suits
        while(copy < 8 / this.suitCount) {
            // base steps by 104 / copies: with 2 suits there are 4 copies and base is copy * 26.
            int base = copy * 104 / (8 / this.suitCount);

            for(int suit = 0; suit < this.suitCount; ++suit) {
                int offset = suit * 13;

                for(int rank = 0; rank < 13; ++rank) {
                    CardSprite card = this.cards.get(cardIndex);
                    // Each sprite decodes and scales its own bitmap, so this runs 104 decodes.
                    card.image = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.activity.getResources(), drawables[offset + rank]), this.originX, this.originY, true);
                    // cardId ends up equal to this sprite's own index in cards: with 2 suits there
                    // are 4 copies, base is copy*26 and offset suit*13, so copy 1, suit 1, rank 4
                    // gives 26+13+4 = 43, which is cardIndex at that point. The
                    // indexOf(head.cardId) calls in onCommitMove rely on this.
                    card.cardId = base + offset + rank;
                    card.rank = rank;
                    // Suits are numbered from 1.
                    card.suit = suit + 1;
                    ++cardIndex;
                }
            }

            ++copy;
        }

    }

    /**
     * Places every card at once from the columns, stock and hiddenCounts, then resets all move,
     * selection and undo state; undo history does not survive a new game, a retry or a load.
     */
    public final void layoutCards() {
        int size;
        ArrayList cards;
        for(int column = 0; column < 10; ++column) {
            cards = this.cards;
            size = this.columns[column].size();
            if (size > 0) {
                int left = this.leftMargin;
                int y = this.topY;

                for(int i = 0; i < size; ++i) {
                    ((CardSprite)cards.get((Integer)this.columns[column].get(i))).resetAt(column * this.columnWidth + left, y, i >= this.hiddenCounts[column], i);
                    ((CardSprite)cards.get((Integer)this.columns[column].get(i))).setPile(column);
                    // Hidden cards are stacked hiddenStep apart, and open cards columnSpacing
                    // apart.
                    y += i >= this.hiddenCounts[column] ? this.columnSpacing[column] : this.hiddenStep;
                }
            }
        }

        cards = this.cards;
        size = this.stock.size();
        if (size > 0) {
            // The stock starts at the right edge, one face-down pile per ten cards, each shifted
            // left by leftMargin. Sizes stay multiples of ten because deals and their undo move
            // ten cards at a time.
            int x = this.viewWidth - this.originX - this.leftMargin;

            for(int row = 0; row < size / 10; ++row) {
                for(int i = 0; i < 10; ++i) {
                    ((CardSprite)cards.get((Integer)this.stock.get(row * 10 + i))).resetAt(x, this.viewHeight - this.bottomMargin, false, row);
                    ((CardSprite)cards.get((Integer)this.stock.get(row * 10 + i))).setPile(row, 2);
                    ((CardSprite)cards.get((Integer)this.stock.get(row * 10 + i))).next = null;
                }

                x -= this.leftMargin;
            }
        }

        this.animationCount = 0;
        this.hasSelection = false;
        this.completedRuns.clear();
        this.undoStack.clear();
        this.pendingCards.clear();
        this.moveMode = 0;
        this.fromPile = -1;
        this.toPile = -1;
        this.head = null;
        this.tail = null;
        this.cardWidth = -1;
        this.cardHeight = -1;
        this.pendingUndo = false;
        this.statusPanel.setState(4);

        // This turns up each column's end card and rebuilds its links.
        for(int column = 0; column < 10; ++column) {
            this.flipTopCard(column);
        }

        this.dirty = true;
    }

    /**
     * Turns the column's end card face up if needed, lowering hiddenCounts, then rebuilds next
     * links from the bottom up and queues any complete 13-card run.
     */
    public final void flipTopCard(int index) {
        int size = this.columns[index].size();
        if (size > 0) {
            ArrayList cards = this.cards;
            if (!((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[index], 1))).faceUp) {
                ((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[index], 1))).flipToFace();
                int[] hidden = this.hiddenCounts;
                --hidden[index];
            }

            ((CardSprite)cards.get((Integer)ListUtil.fromEnd(this.columns[index], 1))).next = null;
            --size;
            if (size > 0) {
                int count = 1;

                // link open cards of one suit in descending rank and collect full runs
                for(int i = size - 1; i >= 0; --i) {
                    // Only face-up cards are linked, and only onto a card of the same suit
                    // exactly one rank lower. count starts at 1 for the bottom card,
                    // so when the unbroken chain from the bottom reaches 13, its topmost card is
                    // queued in completedRuns.
                    if (i >= this.hiddenCounts[index] && ((CardSprite)cards.get((Integer)this.columns[index].get(i))).suit == ((CardSprite)cards.get((Integer)this.columns[index].get(i + 1))).suit && ((CardSprite)cards.get((Integer)this.columns[index].get(i))).rank == ((CardSprite)cards.get((Integer)this.columns[index].get(i + 1))).rank + 1) {
                        ((CardSprite)cards.get((Integer)this.columns[index].get(i))).next = (CardSprite)cards.get((Integer)this.columns[index].get(i + 1));
                        ++count;
                        // Because count restarts at 0 after a break, only the chain that reaches
                        // the bottom card can count to 13. A queued run is therefore always the
                        // column's last 13 cards, which is what step 3 of onCommitMove removes.
                        if (count == 13) {
                            this.completedRuns.add((CardSprite)cards.get((Integer)this.columns[index].get(i)));
                        }
                    } else {
                        ((CardSprite)cards.get((Integer)this.columns[index].get(i))).next = null;
                        count = 0;
                    }
                }
            }
        }

    }

    /**
     * Fits a column into the height between topY and the stock strip by lowering its open-card
     * gap, then moves each card to its place.
     */
    public final void spaceColumn(int index) {
        int size = this.columns[index].size();
        if (size > 1) {
            int bottomGap = this.bottomMargin + 10;
            int hidden = this.hiddenCounts[index];
            int step = this.hiddenStep;
            int height = this.originY;
            int total = (size - hidden - 1) * this.columnSpacing[index] + (hidden * step + height);
            int y = this.topY;
            int available = this.viewHeight - bottomGap - y;
            // fit the open cards into the height above the stock
            if (total > available - 10 || total < available + 10) {
                // The gap is the height left after the hidden cards and one card height, shared
                // among the open gaps and capped at spacing. With available 870, 4 hidden cards at
                // 17 and a height of 137, 665 remains; 26 open cards give 665 / 25 = 26, while 6
                // open give 133, capped at 54.
                this.columnSpacing[index] = Math.min((available - step * hidden - height) / Math.max(size - hidden - 1, 1), this.spacing);
            }

            int x = this.columnWidth * index + this.leftMargin;

            for(int i = 0; i < size; ++i) {
                this.cards.get((Integer)this.columns[index].get(i)).moveTo(x, y);
                // Hidden cards step by hiddenStep and open cards by the column's gap, matching
                // layoutCards.
                y += i < this.hiddenCounts[index] ? this.hiddenStep : this.columnSpacing[index];
            }
        }

    }
}
