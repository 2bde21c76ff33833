/*
 * Runs a 52-card solitaire on an Android canvas with seven columns and four foundations. It deals
 * the cards, turns touches and drops into a picked source and a target, checks and animates moves,
 * and keeps an undo stack. Touch handlers set the shared fields fromPile, toPile, pickMode,
 * moveMode, head and tail, then call recordMove. Once animations end, onIdle reveals new top
 * cards, lays the touched columns out again, checks for a win and calls autoMove, which can chain
 * further foundation moves. The columns, hiddenCounts, columnCardSpacing and foundationTops arrays
 * must agree with each other; saveGame and restoreOrDeal write and read them in the same order.
 */
package app.cards;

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
import java.util.Random;
import java.util.Stack;

import obvirel.bestcardslite.R;

/**
 * Solitaire table with seven columns and four foundations. Columns hold indices into cardSprites.
 * foundationTops holds the index of each foundation's top card, or -1 when it is empty. The card
 * at index k was built from imgRes[k], so k = suit * 13 + j, with j running 0..12.
 */
public final class YukonTable extends GameLogic {
    /**
     * True while head is highlighted as the chosen source; deselectCurrent is the place that
     * clears it together with the highlight.
     */
    public boolean hasSelection;
    /**
     * Set by undo and cleared whenever recordMove pushes a move; while it is true autoMove returns
     * at once, so a card that was just taken back is not sent straight back to a foundation.
     */
    public boolean justUndone;
    /**
     * Pile kind of the picked source (1 for a column, 3 for a foundation), or -1 when idle; onIdle
     * uses it to reveal and lay out the source column.
     */
    public int pickMode;
    /**
     * Target kind of the pending move: 0 for an empty column, 1 for a column with cards, 3 for a
     * foundation, -1 when idle.
     */
    public int moveMode;
    public final int columnSpacing;
    public final int leftMargin;
    public final int startY;
    public final int bottomMargin;
    /**
     * Score display; recordMove adds bonuses through it and undo subtracts the stored bonus.
     */
    public final ScoreCounter scoreView;
    public final YukonTimer timer;
    /**
     * Holds all 52 sprites; a sprite's position in this list is its card index, and that index is
     * what columns and foundationTops store.
     */
    public final ArrayList<CardSprite> cardSprites;
    public final MessageBox statusPanel;
    private final int foundationCount = 4, stackCount = 7;
    /**
     * Each entry is built by recordMove before state changes and consumed by undo; it is cleared
     * on a new deal, on restore and on a win.
     */
    public final Stack<MoveDescriptor> undoStack;
    /**
     * Card indices per column from bottom to top; the last element is the top card, the only one
     * sent to a foundation.
     */
    public ArrayList<Integer>[] columns;
    /**
     * Number of face-down cards at the bottom of each column; revealTop lowers it when it flips a
     * top card up.
     */
    public int[] hiddenCounts = new int[stackCount];
    /**
     * Vertical step between face-up cards of each column, starting at spacing and shrunk by
     * layoutColumn when a column grows long.
     */
    public int[] columnCardSpacing = new int[stackCount];
    /**
     * Copy of the deal made by startNewGame, replayed by retryGame.
     */
    public final ArrayList<Integer>[] startLayout;
    public final CellSprite[] foundations;
    /**
     * Because a suit's cards have consecutive indices, a foundation whose top is k also holds k-1,
     * k-2 and so on down to the suit's rank 0; undo and layoutCards depend on this.
     */
    public int[] foundationTops = new int[foundationCount];

    /**
     * Builds the fixed layout from the view size, loads and scales one bitmap per card, creates
     * the foundation cells and the score, timer and message widgets. No cards are dealt here;
     * startNewGame or restoreOrDeal must follow.
     */
    public YukonTable(BaseGameActivity activity, int width, int height) {
        super(activity);
        this.cardSprites = new ArrayList<>();
        viewWidth = width;
        viewHeight = height;
        // Layout scales from the width. For example, with width 1080: originX 77, originY 105,
        // spacing 42, hiddenStep 13, columnSpacing 135, leftMargin 29, startY 26.
        originX = viewWidth / 14;
        originY = (int) (originX * 1.37);
        undoStack = new Stack<>();
        spacing = originY * 2 / 5;
        hiddenStep = originY / 8;
        columnSpacing = viewWidth / 8;
        leftMargin = columnSpacing / 2 - originX / 2;
        startY = originY / 4;
        // The bottom reserve equals the activity's button size, so low columns stay clear of the
        // button row.
        bottomMargin = activity.buttonSize;
        gameInProgress = false;
        final int[] imgRes = { R.drawable.chervia, R.drawable.chervi2,
                R.drawable.chervi3, R.drawable.chervi4, R.drawable.chervi5,
                R.drawable.chervi6, R.drawable.chervi7, R.drawable.chervi8,
                R.drawable.chervi9, R.drawable.chervi10, R.drawable.chervij,
                R.drawable.cherviq, R.drawable.chervik, R.drawable.bubnia,
                R.drawable.bubni2, R.drawable.bubni3, R.drawable.bubni4,
                R.drawable.bubni5, R.drawable.bubni6, R.drawable.bubni7,
                R.drawable.bubni8, R.drawable.bubni9, R.drawable.bubni10,
                R.drawable.bubnij, R.drawable.bubniq, R.drawable.bubnik,
                R.drawable.pikia, R.drawable.piki2, R.drawable.piki3,
                R.drawable.piki4, R.drawable.piki5, R.drawable.piki6,
                R.drawable.piki7, R.drawable.piki8, R.drawable.piki9,
                R.drawable.piki10, R.drawable.pikij, R.drawable.pikiq,
                R.drawable.pikik, R.drawable.krestia, R.drawable.kresti2,
                R.drawable.kresti3, R.drawable.kresti4, R.drawable.kresti5,
                R.drawable.kresti6, R.drawable.kresti7, R.drawable.kresti8,
                R.drawable.kresti9, R.drawable.kresti10, R.drawable.krestij,
                R.drawable.krestiq, R.drawable.krestik};
        Bitmap bitmap;
        // Generic arrays cannot be created directly, so raw ArrayList arrays are used and each
        // slot gets its own list.
        columns = new ArrayList[stackCount];
        startLayout = new ArrayList[stackCount];
        for (int i = 0; i < stackCount; i++) {
            columns[i] = new ArrayList<>();
            startLayout[i] = new ArrayList<>();
        }
        CardBitmaps.loadBitmaps(activity, originX, originY);
        foundations = new CellSprite[foundationCount];
        for (int i = 0; i < foundationCount; i++) {
            foundations[i] = new CellSprite(activity, originX, originY);
            // Foundations share one x in an eighth slot right of the seven columns, stacked 5/4 of
            // a card height apart; with the sample width the x is 974 and the y values are 26,
            // 157, 288 and 419.
            foundations[i].x = columnSpacing * stackCount + leftMargin;
            foundations[i].y = originY * i * 5 / 4 + startY;
        }
        for (int i = 0; i < foundationCount; i++) {
            for (int j = 0; j < 13; j++) {
                // Each image is decoded and scaled to exactly originX by originY, so every sprite
                // has the card size the hit tests in onTouch assume.
                bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(),
                        imgRes[i * 13 + j]), originX, originY, true);
                // Passes the card index, j and i + 1; elsewhere the class treats rank 0 as the
                // lowest card and rank 12 as the highest.
                cardSprites.add(new CardSprite(this, bitmap, i * 13 + j, j, i + 1));
            }
        }
        scoreView = new ScoreCounter(activity.findViewById(R.id.scoreShower), handler, 2);
        scoreView.showLabel();
        timer = new YukonTimer(activity.findViewById(R.id.timeShower), handler, scoreView);
        handler.post(new VisibilityTask(timer, true, 5));
        // The message box is centred in the view and sized from the height.
        statusPanel = new MessageBox(activity, width / 2, height / 2, height / 14);
    }

    /**
     * Drops the highlight on head and the selection flag; nothing happens when no card is
     * selected.
     */
    public final void deselectCurrent() {
        if (hasSelection) {
            head.setSelected(false);
            hasSelection = false;
        }
    }

    /**
     * Face-down cards are offset by hiddenStep and face-up cards by columnCardSpacing. Spacing is
     * recomputed so the column fits above the bottom reserve, and it never exceeds spacing. A
     * column with zero or one card is left untouched.
     */
    public final void layoutColumn(int column) {
        int count;
        if ((count = columns[column].size()) <= 1) {
            return;
        }
        // The last two columns use no bottom reserve; the others keep bottomMargin + 10 free.
        int reserve = (column < stackCount - 2) ? bottomMargin + 10 : 0;
        int hidden = hiddenCounts[column];
        // Height the column would take with its current face-up spacing: one full card plus
        // hiddenStep per face-down card plus one step per further face-up card.
        int totalHeightNeeded = originY + hidden * hiddenStep + (count - hidden - 1) * columnCardSpacing[column];
        int areaHeight = viewHeight - reserve - startY;
        if (totalHeightNeeded > areaHeight - 10 || totalHeightNeeded < areaHeight + 10) {
            // Example with viewHeight 1920 and bottomMargin 150: areaHeight = 1734. With 12 cards,
            // 3 of them face down, the spacing is (1734 - 39 - 105) / 8 = 198, capped to 42. The
            // max(..., 1) keeps the divisor nonzero when only the top card is face up.
            columnCardSpacing[column] = Math.min((areaHeight - hidden * hiddenStep - originY)
                    / Math.max(count - hidden - 1, 1), spacing);
        }
        // Column x uses the same formula as layoutCards, so a relaid column lines up with its
        // cards' dealt positions.
        int x = column * columnSpacing + leftMargin;
        int y = startY;
        for (int i = 0; i < count; i++) {
            cardSprites.get(columns[column].get(i)).moveTo(x, y);
            // Face-down cards overlap by hiddenStep and face-up cards by the column's spacing,
            // matching the offsets that recordMove and undo use as animation targets.
            y += (i < hiddenCounts[column]) ? hiddenStep : columnCardSpacing[column];
        }
    }

    @Override
    public final void onCardDoubleTapped(CardSprite card) {
        deselectCurrent();
        // Only the top card of a kind-1 pile is sent to a foundation. The search starts at
        // foundation 0, and canMoveTo sets toPile.
        if (card.pileKind == 1 && columns[card.pileIndex].get(columns[card.pileIndex].size() - 1) == card.cardId) {
            head = card;
            fromPile = card.pileIndex;
            pickMode = 1;
            card.setSelected(true);
            hasSelection = true;
            // canMoveTo gets the column's top index, which the guard above proved is the tapped
            // card.
            if (canMoveTo(columns[fromPile].get(columns[fromPile].size() - 1), 0)) {
                moveMode = 3;
                recordMove();
            } else {
                deselectCurrent();
            }
        }
    }

    @Override
    public final void onCardTouched(CardSprite card) {
        if (!hasSelection) {
            // Foundation cards (pile kind 3) cannot start a selection from this path.
            if (card.pileKind != 3) {
                fromPile = card.pileIndex;
                int column = fromPile;
                int index;
                if (card.faceUp) {
                    head = card;
                } else {
                    // take the first face-up card of the column instead
                    index = 0;
                    // The loop stops at the first face-up card, so the whole face-up run of the
                    // column is picked, even when a buried face-down card was touched.
                    while (!cardSprites.get(columns[column].get(index)).faceUp) {
                        index++;
                    }
                    head = cardSprites.get(columns[column].get(index));
                }
                head.setSelected(true);
                // pickMode comes from the chosen card's pile kind, which undo and onIdle later
                // read through move.fromType and pickMode.
                pickMode = head.pileKind;
                hasSelection = true;
            }
        } else {
            tail = card;
            toPile = tail.pileIndex;
            moveMode = tail.pileKind;
            // Touching the same pile again cancels the selection instead of moving.
            if (!(pickMode == moveMode && toPile == fromPile)) {
                if (moveMode == 1) {
                    // For a column target the rule check must compare against the column's top
                    // card, not the card that happened to be touched.
                    tail = cardSprites.get(columns[toPile].get(columns[toPile].size() - 1));
                }
                recordMove();
            } else {
                deselectCurrent();
            }
        }
    }

    @Override
    public final void onTouch(Triplet input) {
        int x;
        switch (input.action) {
            case MotionEvent.ACTION_DOWN:
                dragCard = null;
                x = input.x;
                // viewWidth / 8 equals columnSpacing, so index 7 means the foundation strip.
                final int column = Math.min(stackCount, x / (viewWidth / 8));
                if (column < stackCount) {
                    // Cards later in a column lie lower and overlap earlier ones, so the last card
                    // whose band contains y wins; with cards at y 26 and 68 and originY 105, a
                    // touch at y 80 is inside both and the second one is kept.
                    for (Integer c : columns[column]) {
                        CardSprite card = cardSprites.get(c);
                        if (input.y >= card.getPosition().y && input.y <= card.getPosition().y + originY) {
                            dragCard = card;
                        }
                    }
                } else {
                    for (int i = 0; i < foundationCount; i++) {
                        if (foundations[i].x <= x && foundations[i].y <= input.y &&
                                foundations[i].x + originX >= x && foundations[i].y + originY >= input.y) {
                            if (foundationTops[i] >= 0) {
                                dragCard = cardSprites.get(foundationTops[i]);
                            } else {
                                // An empty foundation has no card to drag, so a touch on it goes
                                // straight to the foundation handler.
                                onFoundationTouched(i);
                            }
                        }
                    }
                }
                if (dragCard != null) {
                    // A touch within 250 ms of the previous one calls doubleTap instead of touch.
                    if (System.currentTimeMillis() - lastTouchTime > 250L) {
                        dragCard.touch(input.x, input.y);
                    } else {
                        dragCard.doubleTap();
                    }
                    // The press time is stored only when a card was hit, so two presses count as a
                    // double tap only if both hit a card.
                    lastTouchTime = System.currentTimeMillis();
                } else {
                    // A touch that hits no card is handled by onDropAt with the same coordinates.
                    onDropAt(input.x, input.y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragCard != null) {
                    dragCard.drag(input.x, input.y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragCard != null) {
                    dragCard.endDrag();
                    dragCard = null;
                }
                break;
        }
    }

    @Override
    public final void onDropAt(int x, int y) {
        // The x pixel becomes a column index, clamped to 7 for the foundation strip; with
        // columnSpacing 135, x 500 gives column 3.
        x = Math.min(stackCount, x / columnSpacing);
        if (hasSelection) {
            if (x < stackCount) {
                toPile = x;
                // Dropping on the source column falls through to the cancel path below.
                if (toPile != fromPile) {
                    if (columns[toPile].isEmpty()) {
                        moveMode = 0;
                    } else {
                        moveMode = 1;
                        tail = cardSprites.get(columns[toPile].get(columns[toPile].size() - 1));
                    }
                    recordMove();
                    return;
                }
            } else {
                // Only points above the bottom edge of the fourth foundation count; lower points
                // in the strip cancel the move.
                if (y < originY * foundationCount * 5 / 4 + startY) {
                    // Maps y to a foundation slot 5/4 card heights tall; with startY 26 and
                    // originY 105, y 300 gives (274 * 4) / 525 = 2, and the min keeps the index at
                    // most 3.
                    onFoundationTouched(Math.min(foundationCount - 1, (y - startY) * 4 / (originY * 5)));
                    return;
                }
            }
            // Cancel path: the selection is dropped and applyPendingMove rolls the head card back,
            // as it does for illegal moves.
            deselectCurrent();
            head.applyPendingMove();
        } else {
            // With no selection, a tap in a column's empty area selects that column's top card.
            if (x < stackCount) {
                if (!columns[x].isEmpty()) {
                    head = cardSprites.get(columns[x].get(columns[x].size() - 1));
                    fromPile = x;
                    pickMode = 1;
                    head.setSelected(true);
                    hasSelection = true;
                }
            }
        }
    }

    @Override
    public final void onFoundationTouched(int foundation) {
        if (hasSelection) {
            final int pos = columns[fromPile].size() - 1;
            // foundation is the index where canMoveTo starts searching.
            if (canMoveTo(columns[fromPile].get(pos), foundation)) {
                moveMode = 3;
                recordMove();
            } else {
                deselectCurrent();
                head.applyPendingMove();
            }
        }
    }

    @Override
    public final void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        deselectCurrent();
        final MoveDescriptor move = undoStack.pop();
        fromPile = move.fromPile;
        toPile = move.toPile;
        moveMode = move.toType;
        pickMode = move.fromType;
        if (pickMode == 1) {
            head = move.card;
            int rank = head.rank;
            // The source size before cards return is the slot index where head will land.
            int count = columns[fromPile].size();
            hiddenCounts[fromPile] = move.hiddenCount;
            // Moves head and every card above it in the target back onto the source, keeping their
            // order; last counts down because each remove shortens the list.
            if (moveMode == 1 || moveMode == 0) {
                int last = columns[toPile].size() - 1;
                int from = columns[toPile].indexOf(head.cardId);
                while (from <= last) {
                    columns[fromPile].add(columns[toPile].remove(from));
                    last--;
                }
            } else if (moveMode == 3) {
                // The postfix decrement adds the old top to the column and leaves the foundation
                // pointing at the next lower card of the same suit; a top of 15 goes back to the
                // column and 14 becomes the top.
                columns[fromPile].add(foundationTops[toPile]--);
                // Taking back a rank 0 card empties the foundation, so the index is set to -1 and
                // no other suit's card is taken as its top.
                if (rank == 0) {
                    foundationTops[toPile] = -1;
                }
            }
            if (hiddenCounts[fromPile] > 0) {
                // Index hiddenCounts[fromPile] - 1 is the last face-down slot, which the undone move
                // had flipped up.
                cardSprites.get(columns[fromPile].get(hiddenCounts[fromPile] - 1)).flipToBack();
            }
            // The animation target is the slot at index count, placed with the restored hidden
            // count and the column's current spacing.
            head.animateTo(leftMargin + columnSpacing * fromPile, startY + hiddenCounts[fromPile] * hiddenStep +
                            (count - hiddenCounts[fromPile]) * columnCardSpacing[fromPile],
                    fromPile, 1, count, 53);
        } else if (pickMode == 3) {
            foundationTops[fromPile] = columns[toPile].remove(columns[toPile].size() - 1);
            head = cardSprites.get(foundationTops[fromPile]);
            head.animateTo(foundations[fromPile].x, foundations[fromPile].y, fromPile, 3, head.rank, 53);
            head.enabled = true;
        }
        // Takes back exactly the bonus that recordMove stored in move.bonus.
        scoreView.subtract(move.bonus);
        justUndone = true;
    }

    @Override
    public final void drawOverlay(Canvas canvas, Paint paint) {
        for (int i = 0; i < foundationCount; i++) {
            foundations[i].draw(canvas, paint);
        }
        // Draw order is rebuilt only when dirty; cards are sorted by drawOrder, and later entries are
        // painted over earlier ones.
        if (dirty) {
            drawOrder.clear();
            for (int j = 0; j < cardSprites.size(); j++) {
                drawOrder.add(new IntPair(cardSprites.get(j).drawOrder, j));
            }
            Collections.sort(drawOrder, drawOrderComparator);
            dirty = false;
        }
        for (IntPair entry : drawOrder) {
            cardSprites.get(entry.index).draw(canvas, paint);
        }
        // The message box is painted last, above every card.
        statusPanel.draw(canvas);
    }

    /**
     * Resets all game state for whatever is already in columns (a fresh deal or a replayed one),
     * lays the cards out, starts the timer and starts automatic foundation moves.
     */
    public final void newGame() {
        for (int i = 0; i < stackCount; i++) {
            columnCardSpacing[i] = spacing;
            // Column i starts with i face-down cards, so column 0 has none and column 6 has six
            // below its five face-up cards.
            hiddenCounts[i] = i;
        }
        for (int i = 0; i < foundationCount; i++) {
            foundationTops[i] = -1;
        }
        hasSelection = false;
        justUndone = false;
        fromPile = toPile = -1;
        head = tail = null;
        pickMode = moveMode = -1;
        scoreView.reset();
        animationCount = 0;
        undoStack.clear();
        statusPanel.setState(4);
        // layoutCards sets positions and face state first; revealTop then builds the next links of
        // each column's face-up run.
        layoutCards();
        for (int ix1 = 0; ix1 < stackCount; ix1++) {
            revealTop(ix1);
        }
        timer.lastTick = 0L;
        timer.handler.post(new UiUpdater(timer, 9));
        timer.start();
        // While the game is blocked the timer is started and then cancelled, so the clock shows
        // zero without running.
        if (blocked) {
            timer.cancelTimer();
        }
        dirty = true;
        if (!blocked) {
            autoMove();
        }
    }

    @Override
    public final void onIdle() {
        // The win check runs only after a foundation move with no movement pending. Every
        // foundation must have a card with rank 12 on top.
        checkWin:
        if (animationCount == 0 && moveMode == 3) {
            // the game is won only when every foundation is complete
            for (int top : foundationTops) {
                if (top < 0 || cardSprites.get(top).rank < 12) {
                    break checkWin;
                }
            }
            timer.cancelTimer();
            gameInProgress = false;
            undoStack.clear();
            // The final score loses 25 points per timer tick.
            scoreView.score = (int) (scoreView.score - timer.lastTick * 25L);
            scoreView.refresh();
            statusPanel.setStateWithScore(7, true, scoreView.getScore());
            super.reportWin(scoreView.getScore());
        }
        // After a move from a column, its new top may be face down, so it is revealed and the
        // column laid out again.
        if (pickMode == 1) {
            revealTop(fromPile);
        }
        if (moveMode == 1) {
            revealTop(toPile);
        }
        if (moveMode == 1 || moveMode == 0) {
            layoutColumn(toPile);
        }
        if (pickMode == 1) {
            layoutColumn(fromPile);
        }
        // Clearing both modes keeps a later idle call from repeating this work or the win check.
        pickMode = -1;
        moveMode = -1;
        // Each automatic move animates and leads back here, so foundation moves keep chaining
        // until none fits.
        if (animationCount == 0 && !blocked) {
            autoMove();
        }
    }

    @Override
    public final void onBlocked() {
        timer.cancelTimer();
    }

    @Override
    public final void onUnblocked() {
        timer.start();
        if (animationCount == 0 && !blocked) {
            autoMove();
        }
    }

    @Override
    public final void startNewGame(Object settings) {
        super.startNewGame(settings);
        boolean[] used = new boolean[foundationCount * 13];
        for (int i = 0; i < used.length; i++) {
            used[i] = false;
        }
        Random rand = new Random();
        int size, cardIndex;
        for (int i = 0; i < stackCount; i++) {
            columns[i].clear();
            startLayout[i].clear();
            // Column 0 gets one card and column i gets i + 5, so 1 + 6 + 7 + 8 + 9 + 10 + 11 = 52
            // cards in all.
            size = (i == 0) ? 1 : i + 5;
            for (int k = 0; k < size; k++) {
                // A random start in 0..50 is moved forward, wrapping from 51 to 0, to the next
                // unused index; since only 52 cards are drawn, the search always ends.
                cardIndex = rand.nextInt(foundationCount * 13 - 1);
                while (used[cardIndex]) {
                    cardIndex++;
                    if (cardIndex > foundationCount * 13 - 1) {
                        cardIndex = 0;
                    }
                }
                columns[i].add(cardIndex);
                // startLayout keeps the deal so retryGame can replay the same game.
                startLayout[i].add(cardIndex);
                used[cardIndex] = true;
            }
        }
        gameInProgress = true;
        newGame();
    }

    @Override
    public final void retryGame() {
        if (!gameInProgress) {
            return;
        }
        super.retryGame();
        for (int i = 0; i < stackCount; i++) {
            columns[i].clear();
            for (int cardIndex : startLayout[i]) {
                columns[i].add(cardIndex);
            }
        }
        newGame();
    }

    @Override
    public final void saveGame() {
        ObjectOutputStream stream = null;
        try {
            try {
                // The write order must match the read order in restoreOrDeal.
                stream = new ObjectOutputStream(new FileOutputStream(new File(activity.getFilesDir(), "yukon_save.dat")));
                stream.writeObject(settings);
                // writing foundation tops
                stream.writeObject(foundationTops);
                //writing play field
                stream.writeObject(columns);
                stream.writeObject(hiddenCounts);
                stream.writeObject(columnCardSpacing);
                stream.writeLong(timer.lastTick);
                // writing current score
                stream.writeInt(scoreView.getScore());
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
    public final void restoreOrDeal(Object settings) {
        boolean error = false;
        ObjectInputStream inputStream = null;
        FileInputStream fileStream = null;
        try {
            try {
                fileStream = new FileInputStream(new File(activity.getFilesDir(), "yukon_save.dat"));
                inputStream = new ObjectInputStream(fileStream);
                // restoring game mode
                this.settings = inputStream.readObject();
                // restoring foundation tops
                foundationTops = (int[]) inputStream.readObject();
                // and play field
                columns = (ArrayList<Integer>[]) inputStream.readObject();
                hiddenCounts = (int[]) inputStream.readObject();
                columnCardSpacing = (int[]) inputStream.readObject();
                // The restored tick count is posted to the timer display before the timer is
                // started below.
                timer.lastTick = inputStream.readLong();
                timer.handler.post(new UiUpdater(timer, 9));
                // setting current score
                scoreView.setScore(inputStream.readInt());
            } finally {
                if (fileStream != null) {
                    fileStream.close();
                }
            }
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            ex.printStackTrace();
            error = true;
        }
        // Error path: the bad save is removed so later restores do not fail on it again.
        if (error) {
            (new File(activity.getFilesDir(), "yukon_save.dat")).delete();
            startNewGame(settings);
            return;
        }
        int top;
        // count completed foundations, then reset all flags and layout
        int completed = 0;
        // Counts foundations whose top has rank 12; four such foundations mean the saved game was
        // already won.
        for (int i1 = 0; i1 < foundationCount; i1++) {
            if ((top = foundationTops[i1]) >= 0) {
                if (cardSprites.get(top).rank == 12) {
                    completed++;
                }
            }
        }
        hasSelection = false;
        justUndone = false;
        fromPile = toPile = -1;
        head = tail = null;
        pickMode = moveMode = -1;
        animationCount = 0;
        undoStack.clear();
        // Card positions, faces and pile tags are rebuilt entirely from the restored arrays, since
        // sprites are not saved.
        layoutCards();
        for (int i = 0; i < stackCount; i++) {
            revealTop(i);
        }
        timer.start();
        if (blocked) {
            timer.cancelTimer();
        }
        if (!blocked) {
            autoMove();
        }
        statusPanel.setState(4);
        // A restored game that is already won is replaced by a new deal.
        if (completed == foundationCount) {
            startNewGame(settings);
        }
    }

    /**
     * Flips the column's top card face up if needed and lowers the hidden count, then links each
     * face-up card to the card above it through next; face-down cards and the top card get null.
     * For a column of a face-down card a and face-up b and c, a.next and c.next are null and
     * b.next is c.
     */
    public final void revealTop(int column) {
        if (columns[column].isEmpty()) {
            return;
        }
        int index;
        if (!cardSprites.get(columns[column].get(columns[column].size() - 1)).faceUp) {
            cardSprites.get(columns[column].get(columns[column].size() - 1)).flipToFace();
            hiddenCounts[column]--;
        }
        index = columns[column].size();
        cardSprites.get(columns[column].get(index - 1)).next = null;
        if (index > 1) {
            index--;
            while (index - 1 >= 0) {
                if (cardSprites.get(columns[column].get(index - 1)).faceUp) {
                    cardSprites.get(columns[column].get(index - 1)).next = cardSprites.get(columns[column].get(index));
                } else {
                    cardSprites.get(columns[column].get(index - 1)).next = null;
                }
                index--;
            }
        }
    }

    /**
     * Makes at most one automatic foundation move per call; it does nothing in mode 1 or right
     * after an undo.
     */
    public final void autoMove() {
        if ((Integer) settings == 1) {
            return;
        }
        if (justUndone) {
            return;
        }
        // min is the lowest foundation rank, or -1 if any foundation is empty. In that case only
        // tops with rank 0 or 1 qualify.
        int min = 12;
        int top;
        for (int i = 0; i < foundationCount; i++) {
            if ((top = foundationTops[i]) < 0) {
                min = top;
                break;
            }
            if (cardSprites.get(top).rank < min) {
                min = cardSprites.get(foundationTops[i]).rank;
            }
        }
        for (int j = 0; j < stackCount; j++) {
            if (!columns[j].isEmpty()) {
                // A top card qualifies when its rank is at most two above min; with foundation top
                // ranks 3, 5, 4 and 6, min is 3, so a rank 5 card qualifies and a rank 6 card does
                // not.
                if (cardSprites.get(columns[j].get(columns[j].size() - 1)).rank - min <= 2) {
                    if (cardSprites.get(columns[j].get(columns[j].size() - 1)).enabled) {
                        // canMoveTo sets toPile to the chosen foundation, which recordMove then
                        // uses.
                        if (canMoveTo(columns[j].get(columns[j].size() - 1), 0)) {
                            head = cardSprites.get(columns[j].get(columns[j].size() - 1));
                            fromPile = j;
                            pickMode = 1;
                            moveMode = 3;
                            recordMove();
                            // Only the first fitting column moves; onIdle calls this again after
                            // the animation.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds a foundation for the card at index topCard, starting at the given foundation, and
     * stores it in toPile; false means no foundation fits.
     */
    public final boolean canMoveTo(int topCard, int foundation) {
        // An ace takes the next empty foundation, searching cyclically from the given one.
        if (cardSprites.get(topCard).rank == 0) {
            // an ace goes to the next empty foundation
            while (foundationTops[foundation] > -1) {
                foundation++;
                if (foundation > foundationCount - 1) {
                    foundation = 0;
                }
            }
        } else {
            // At most five steps are used to find a nonempty foundation with the same suit.
            int tries = 5;
            while (foundationTops[foundation] < 0) {
                foundation++;
                if (foundation > foundationCount - 1) {
                    foundation = 0;
                }
                tries--;
                if (tries == 0) {
                    return false;
                }
            }
            // look for the non-empty foundation with a matching card
            while (cardSprites.get(topCard).suit != cardSprites.get(foundationTops[foundation]).suit) {
                do {
                    foundation++;
                    if (foundation > foundationCount - 1) {
                        foundation = 0;
                    }
                } while (foundationTops[foundation] < 0);
                tries--;
                if (tries == 0) {
                    return false;
                }
            }
            // A card fits only directly on the next lower rank of its suit, e.g. a rank 4 card on
            // a rank 3 top.
            if (cardSprites.get(topCard).rank != cardSprites.get(foundationTops[foundation]).rank + 1) {
                return false;
            }
        }
        // toPile changes only on success, so a failed check leaves the chosen target untouched.
        toPile = foundation;
        return true;
    }

    @Override
    public final void reportWin(int bonus) {
        throw null;
    }

    /**
     * Checks the pending move against the rules of the current mode and either rolls it back or
     * moves the cards, pushes an undo record and adds bonuses. It reads head, tail, fromPile,
     * toPile and moveMode as set by the touch handlers or autoMove.
     */
    public final void recordMove() {
        deselectCurrent();
        final CardSprite piece = head;
        int ix = piece.rank;
        // The undo record captures source, target, mode and pile kind before any state changes.
        final MoveDescriptor move = new MoveDescriptor();
        move.card = piece;
        move.fromPile = fromPile;
        move.toPile = toPile;
        move.toType = moveMode;
        move.fromType = piece.pileKind;
        // The game mode is the settings object, read as an Integer here and in autoMove.
        final int mode = (Integer) settings;
        boolean legal = false;
        if (moveMode == 1) {
            // which card may be put onto another depends on the game mode
            if (mode == 0) {
                // Mode 0: the card must be one rank below the target and of the other colour, and
                // a rank 12 card is never placed on another card.
                legal = ix != 12 && ix + 1 == tail.rank && head.color != tail.color;
            } else if (mode == 1) {
                // Mode 1: one rank above or below the target, in the same suit.
                legal = (ix + 1 == tail.rank || ix - 1 == tail.rank) && head.suit == tail.suit;
            } else {
                legal = ix != 12 && ix + 1 == tail.rank && head.suit == tail.suit;
            }
        }
        // A move that breaks the rules is rolled back by applyPendingMove. A card with rank 12
        // may still go to an empty column.
        if (!legal && (moveMode != 0 || ix != 12)) {
            head.applyPendingMove();
        } else {
            // move the card and everything below it onto the target column
            ix = columns[toPile].size();
            move.hiddenCount = hiddenCounts[fromPile];
            int last = columns[fromPile].size() - 1;
            int from = columns[fromPile].indexOf(head.cardId);
            head.animateTo(leftMargin + toPile * columnSpacing, startY + hiddenCounts[toPile] * hiddenStep +
                            (ix - hiddenCounts[toPile]) * columnCardSpacing[toPile],
                    toPile, 1, ix, 53);
            // Moves head and every card above it to the target in order; last counts down as the
            // source list shrinks.
            while (from <= last) {
                columns[toPile].add(columns[fromPile].remove(from));
                last--;
            }
            // The bonus is given only when the move leaves a face-down card on top of the source.
            if (!(columns[fromPile].isEmpty() || cardSprites.get(columns[fromPile].get(columns[fromPile].size() - 1)).faceUp)) {
                // Exposing a face-down card earns a bonus, stored in move for undo.
                move.bonus = scoreView.addBonus(1);
            }
            undoStack.push(move);
            justUndone = false;
        }
        if (moveMode == 3) {
            // Only the top card of the source column moves to the foundation, whatever cards the
            // selection held.
            move.hiddenCount = hiddenCounts[fromPile];
            foundationTops[toPile] = columns[fromPile].remove(columns[fromPile].size() - 1);
            // If head was linked to a card above it, that link is cut so the remaining top card
            // stands alone before rolling back.
            if (!columns[fromPile].isEmpty() && head.next != null) {
                cardSprites.get(columns[fromPile].get(columns[fromPile].size() - 1)).next = null;
                head.applyPendingMove();
            }
            head = cardSprites.get(foundationTops[toPile]);
            head.animateTo(foundations[toPile].x, foundations[toPile].y, toPile, 3, head.rank, 53);
            head.enabled = true;
            // The foundation bonus and a possible bonus for exposing a face-down card are summed
            // into move.bonus so undo subtracts both.
            move.bonus = scoreView.addBonus(0);
            if (!columns[fromPile].isEmpty() && !cardSprites.get(columns[fromPile].get(columns[fromPile].size() - 1)).faceUp) {
                move.bonus = scoreView.addBonus(1) + move.bonus;
            }
            undoStack.push(move);
            justUndone = false;
        }
    }

    /**
     * Places every card without animation: column cards at their stacked offsets with the face
     * state from hiddenCounts, and foundation cards on their cell.
     */
    public final void layoutCards() {
        for (int i = 0; i < stackCount; i++) {
            int count = columns[i].size();
            int x = leftMargin + i * columnSpacing, y;
            if (count > 0) {
                y = startY;
                for (int j = 0; j < count; j++) {
                    // Cards from index hiddenCounts[i] on are face up.
                    cardSprites.get(columns[i].get(j)).resetAt(x, y, j >= hiddenCounts[i], j);
                    cardSprites.get(columns[i].get(j)).setPile(i);
                    y += (j < hiddenCounts[i]) ? hiddenStep : columnCardSpacing[i];
                }
            }
        }
        for (int i1 = 0; i1 < foundationCount; i1++) {
            int cardIndex;
            if ((cardIndex = foundationTops[i1]) > -1) {
                // Walks down the consecutive indices from the top to the suit's rank 0 card,
                // placing each on the same cell and clearing its next link.
                while (cardIndex > -1) {
                    cardSprites.get(cardIndex).resetAt(foundations[i1].x, foundations[i1].y, true, cardSprites.get(cardIndex).rank);
                    cardSprites.get(cardIndex).setPile(i1, 3);
                    cardSprites.get(cardIndex).next = null;
                    if (cardSprites.get(cardIndex).rank == 0) {
                        break;
                    }
                    cardIndex--;
                }
            }
        }
    }
}
