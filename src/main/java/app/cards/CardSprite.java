package app.cards;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Cards form a chain through next; placement, selection, draw orders and animations are passed
 * down to every card stacked on this one.
 */
public final class CardSprite {

    /**
     * Places the card and the cards stacked on it.
     *
     * @param newX   New X.
     * @param newY   New Y.
     * @param yDrift Vertical offset of each next card.
     */
    public final void placeAt(int newX, int newY, int yDrift) {
        posX = newX;
        posY = newY;
        // Each next card lies yDrift lower at the same X; placing at (100, 200) with a drift of 30
        // puts the next cards at (100, 230) and (100, 260).
        if (next != null)
            next.placeAt(newX + 0, newY + yDrift, yDrift);
    }

    /**
     * Commit position to origin.
     */
    public final void savePosition() {
        originX = posX;
        originY = posY;
        // Only the last card in the chain marks the game for redraw.
        if (next == null)
            game.dirty = true;
        else
            next.savePosition();
    }

    /**
     * Move the sprite to a place.
     *
     * @param newX         New X.
     * @param newY         New Y.
     * @param showingUp    Orientation flag.
     * @param newDrawOrder Draw order to set.
     */
    public final void resetAt(int newX, int newY, boolean showingUp, int newDrawOrder) { reset(newX, newY, showingUp, newDrawOrder, 0); }

    /**
     * Resets the card state at the given position.
     */
    public final void reset(int newX, int newY, boolean showingUp, int newDrawOrder, int newStockDrawOrder) {
        faceUp = showingUp;
        // Angle 0 is face up and 180 is face down, the two ends of a flip.
        angle = showingUp ? 0 : 180;
        selected = false;
        enabled = true;
        posX = newX;
        posY = newY;
        setDrawOrder(newDrawOrder);
        stockDrawOrder = newStockDrawOrder;
        flippingToFace = false;
        flippingToBack = false;
        moving = false;
        animating = false;
        restoreOnFlip = false;
        hinted = false;
        targeted = false;
        blocked = false;
        dragging = false;
        pendingMove = false;
    }

    /**
     * Starts moving the card by the given shift.
     *
     * @param shiftX Shift X.
     * @param shiftY Shift Y.
     */
    public final void moveBy(int shiftX, int shiftY) { moveBy(shiftX, shiftY, false); }

    private void moveBy(int shiftX, int shiftY, boolean evenIfStill) {
        if (targeted)
            targeted = false;
        // A zero shift starts nothing but still clears targeted, unless evenIfStill: an animated
        // move (animateBy) of a card already at its target then takes its frames in place and
        // ends as any move does.
        if (shiftX == 0 && shiftY == 0 && !evenIfStill)
            return;
        // A new move starts from the current drawn position, even when an earlier move has not
        // finished.
        fromX = getPosition().x;
        fromY = getPosition().y;
        toX = fromX + shiftX;
        toY = fromY + shiftY;
        // The count rises only when the card was not already moving, so a move restarted
        // mid-flight is still counted once; the first animation marks the game for redraw.
        if (!moving && ++game.animationCount == 1)
            game.dirty = true;
        moving = true;
        animStep = 1;
    }

    /**
     * Start sprite animation movement.
     *
     * @param shiftX          Shift X.
     * @param shiftY          Shift Y.
     * @param pile            Pile index.
     * @param kind            Pile kind.
     * @param endDrawOrder    Draw order on finish.
     * @param movingDrawOrder Draw order during the move.
     */
    public final void animateBy(int shiftX, int shiftY, int pile, int kind, int endDrawOrder, int movingDrawOrder) {
        pileIndex = pile;
        pileKind = kind;
        restoreDrawOrder = endDrawOrder;
        animating = true;
        setDrawOrder(movingDrawOrder);
        moveBy(shiftX, shiftY, true);
        // Each next card gets both draw orders one higher than the card above; an endDrawOrder of
        // 5 gives 5, 6 and 7 down a three-card chain.
        if (next != null)
            next.animateBy(shiftX, shiftY, pile, kind, endDrawOrder + 1, movingDrawOrder + 1);
    }

    /**
     * Starts moving the card to a place.
     *
     * @param targetX Destination X.
     * @param targetY Destination Y.
     */
    public final void moveTo(int targetX, int targetY) { moveBy(targetX - posX, targetY - posY); }

    /**
     * Move the sprite to a place.
     *
     * @param targetX      Destination X.
     * @param targetY      Destination Y.
     * @param newDrawOrder Draw order to set.
     */
    public final void jumpTo(int targetX, int targetY, int newDrawOrder) {
        setDrawOrder(newDrawOrder);
        moveBy(targetX - posX, targetY - posY);
    }

    /**
     * Starts an animated move to a place.
     *
     * @param targetX         Destination X.
     * @param targetY         Destination Y.
     * @param pile            New pile index.
     * @param kind            New pile kind.
     * @param endDrawOrder    Draw order on finish.
     * @param movingDrawOrder Draw order during the move.
     */
    public final void animateTo(int targetX, int targetY, int pile, int kind, int endDrawOrder, int movingDrawOrder) {
        // The absolute destination becomes one shift applied to the whole chain, so stacked cards
        // keep their offsets.
        animateBy(targetX - getPosition().x, targetY - getPosition().y, pile, kind, endDrawOrder, movingDrawOrder);
    }

    /**
     * Pick action: fires up touch processor if the sprite is facing up.
     */
    public final void doubleTap() { if (faceUp) game.onCardDoubleTapped(this); }

    /**
     * Starts dragging once the cursor moved more than 10 pixels from the touch point
     * and moves the dragged cards with the cursor.
     *
     * @param cursorX Cursor X.
     * @param cursorY Cursor Y.
     */
    public final void drag(int cursorX, int cursorY) {
        // Dragging starts only for a selected card whose cursor moved more than 10 pixels on
        // either axis; a move of exactly 10 does not start it.
        if (!dragging && (Math.abs(dragStartX - cursorX) > 10 || Math.abs(dragStartY - cursorY) > 10) && selected) {
            // Raises the chain's draw orders starting from 104 and marks a pending move, so
            // applyPendingMove can later send the cards back to the origin saved below.
            raiseDrawOrder(104);
            dragging = true;
            if (next != null)
                dragOffsetY = next.getPosition().y - getPosition().y;
            savePosition();
        }
        if (dragging)
            placeAt(originX + cursorX - dragStartX, originY + cursorY - dragStartY, dragOffsetY);
    }

    /**
     * Passes a touch on the card to the game logic by its pile kind
     * and remembers the touch point when the card is selected.
     *
     * @param touchX Cursor X.
     * @param touchY Cursor Y.
     */
    public final void touch(int touchX, int touchY) {
        // Pile kind 2 passes face-up cards to onReserveCardTouched and face-down ones to
        // onStockTouched, kind 3 reports the pile index, and other kinds reach onCardTouched unless
        // the card is blocked.
        switch (pileKind) {
            case 2:
                if (faceUp)
                    game.onReserveCardTouched(this);
                else
                    game.onStockTouched();
                break;
            case 3:
                game.onFoundationTouched(pileIndex);
                break;
            default:
                if (!blocked)
                    game.onCardTouched(this);
        }
        // Checked after the callback, so a selection made by the logic during that call already
        // records the touch point.
        if (selected) {
            dragStartX = touchX;
            dragStartY = touchY;
        }
    }

    /**
     * Reports the card's center to the game logic when a drag ends.
     */
    public final void endDrag() {
        if (dragging) {
            // The card center is reported; a card at (100, 200) with an 80 by 120 image reports
            // (140, 260). Nothing is reported unless a drag had started.
            int centerX = getPosition().x + image.getWidth() / 2;
            int centerY = getPosition().y + image.getHeight() / 2;
            game.onDropAt(centerX, centerY);
        }
        dragging = false;
    }

    /**
     * Advances the flip and move animations by one frame and draws the card.
     *
     * @param canvas      Canvas.
     * @param bitmapPaint Sprite image paint.
     */
    public final void draw(Canvas canvas, Paint bitmapPaint) {
        final int step = 12;
        // Moves take 12 frames. Flips turn 18 degrees per frame, so a half turn takes 10 frames
        // and the face switches at 90.
        final int fullStep = 18;
        if (flippingToFace) {
            angle -= fullStep;
            // The angle must land exactly on 90 and 0: from 180 in steps of 18 it passes 162, 144,
            // 126, 108, 90 and ends at 0. A step that does not divide 90 would never end the flip.
            if (angle == 90) {
                faceUp = true;
                if (restoreOnFlip) {
                    restoreOnFlip = false;
                    setDrawOrder(restoreDrawOrder);
                }
            }
            if (angle == 0) {
                flippingToFace = false;
                if (--game.animationCount == 0)
                    game.onIdle();
            }
        }
        if (flippingToBack) {
            angle += fullStep;
            if (angle == 90) {
                faceUp = false;
                if (restoreOnFlip) {
                    restoreOnFlip = false;
                    setDrawOrder(restoreDrawOrder);
                }
            }
            // flipToBack sets flipTarget to 180, which is reached from 0 after 10 steps of 18.
            if (angle == flipTarget) {
                flippingToBack = false;
                if (--game.animationCount == 0)
                    game.onIdle();
            }
        }
        if (moving) {
            // Linear interpolation with integer division; going from 0 to 120, frame 3 puts the
            // card at 30. The final frame snaps to the exact target.
            posX = fromX + (toX - fromX) * animStep / step;
            posY = fromY + (toY - fromY) * animStep / step;
            // After the twelfth frame the move ends and animStep goes back to 1 for the next move.
            if (++animStep > step) {
                animStep = 1;
                moving = false;
                savedDrawOrder = -1;
                pendingMove = false;
                if (animating) {
                    animating = false;
                    setDrawOrder(restoreDrawOrder);
                }
                posX = toX;
                posY = toY;
                // Whichever animation finishes last brings the count to zero and triggers onIdle
                // once.
                if (--game.animationCount == 0)
                    game.onIdle();
            }
            // These hooks fire once per move, after its second and eighth frames.
            if (animStep == 3)
                game.onMoveStart();
            if (animStep == 9)
                game.onAnimStep();
        }
        final Bitmap bitmap;
        if (faceUp) {
            if (flippingToFace || flippingToBack) {
                Camera camera = new Camera();
                camera.rotateY(angle);
                Matrix matrix = new Matrix();
                camera.getMatrix(matrix);
                // Moving the center to the origin before the camera matrix and back afterwards
                // makes the card turn about its own vertical center line.
                matrix.preTranslate(-image.getWidth() / 2, -image.getHeight() / 2);
                matrix.postTranslate(posX + image.getWidth() / 2, posY + image.getHeight() / 2);
                canvas.drawBitmap(image, matrix, bitmapPaint);
            } else
                canvas.drawBitmap(image, posX, posY, bitmapPaint);
            // Only one overlay is drawn, in priority order: selected, blocked, then hinted or
            // targeted.
            if (selected)
                bitmap = CardBitmaps.selectedBitmap;
            else if (blocked)
                bitmap = CardBitmaps.blockBitmap;
            else if (hinted || targeted)
                bitmap = CardBitmaps.highlightBitmap;
            else
                return;
        } else if (flippingToFace || flippingToBack) {
            Camera camera = new Camera();
            camera.rotateY(angle);
            Matrix matrix = new Matrix();
            camera.getMatrix(matrix);
            matrix.preTranslate(-image.getWidth() / 2, -image.getHeight() / 2);
            matrix.postTranslate(posX + image.getWidth() / 2, posY + image.getHeight() / 2);
            // A face-down card in mid-flip shows the back image with no overlay.
            canvas.drawBitmap(CardBitmaps.backBitmap, matrix, bitmapPaint);
            return;
        } else
            bitmap = CardBitmaps.backBitmap;
        canvas.drawBitmap(bitmap, posX, posY, bitmapPaint);
    }

    /**
     * Current top-left position of the card.
     */
    public final Point getPosition() { return new Point(posX, posY); }

    /**
     * Counterpart of raiseDrawOrder: restores the saved draw order and animates the chain back to
     * its origin; a card already there gets its draw order back at once.
     */
    public final void applyPendingMove() {
        if (pendingMove) {
            pendingMove = false;
            restoreDrawOrder = savedDrawOrder;
            savedDrawOrder = -1;
            animating = true;
            fromX = getPosition().x;
            fromY = getPosition().y;
            toX = originX;
            toY = originY;
            if (fromX != toX || fromY != toY) {
                if (!moving && ++game.animationCount == 1)
                    game.dirty = true;
                moving = true;
                animStep = 1;
            } else
                setDrawOrder(restoreDrawOrder);
            if (next != null)
                next.applyPendingMove();
            else
                game.dirty = true;
        }
    }

    /**
     * Marks the card as blocked or unblocked.
     *
     * @param isLocked Lock flag value.
     */
    public final void setBlocked(boolean isLocked) {
        // Only this card changes; unlike setSelected, the flag is not passed down the chain.
        if (isLocked != blocked)
            blocked = isLocked;
    }

    /**
     * Selects this card and all cards stacked on it.
     *
     * @param select Selection flag.
     */
    public final void setSelected(boolean select) {
        selected = select;
        if (next != null)
            next.setSelected(select);
    }

    /**
     * Sets the pile index and resets the pile kind to 1.
     */
    public final void setPile(int pile) {
        pileIndex = pile;
        pileKind = 1;
    }

    public final void setPile(int pile, int kind) {
        pileIndex = pile;
        pileKind = kind;
        // Pile kind 3 also sets the draw order to rank + 1.
        if (pileKind == 3)
            setDrawOrder(rank + 1);
    }

    /**
     * Sets the draw order and marks the game for redraw.
     */
    public final void setDrawOrder(int order) {
        // Every draw order change marks the game for redraw.
        drawOrder = order;
        game.dirty = true;
    }

    /**
     * State-driven card rotation methods.
     */
    public final void flipToBack() {
        // Does nothing for a face-down card; faceUp changes only when the turn passes 90 degrees.
        if (faceUp) {
            angle = 0;
            flipTarget = 180;
            flippingToBack = true;
            if (++game.animationCount == 1)
                game.dirty = true;
        }
    }

    public final void flipToFace() {
        if (!faceUp) {
            angle = 180;
            flippingToFace = true;
            if (++game.animationCount == 1)
                game.dirty = true;
        }
    }

    /**
     * Creates a face-down card sprite placed off the table.
     */
    public CardSprite(GameLogic parent, Bitmap art, int cardId, int rank, int suit) {
        image = art;
        // A new card starts face down at the negated game origin with a draw order of -100; color
        // is suit / 3, so 0 for suits 1 and 2 and 1 for suits 3 and 4.
        posX = -parent.originX;
        posY = -parent.originY;
        this.cardId = cardId;
        this.rank = rank;
        value = 0;
        this.suit = suit;
        color = suit / 3;
        game = parent;
        next = null;
        animStep = 1;
        savedDrawOrder = -1;
        setDrawOrder(-100);
        faceUp = false;
        selected = false;
        enabled = true;
        flippingToFace = false;
        flippingToBack = false;
        moving = false;
        animating = false;
        restoreOnFlip = false;
        blocked = false;
        dragging = false;
        pendingMove = false;
        pileKind = 1;
    }

    public final void raiseDrawOrder(int order) {
        // The current draw order is kept for applyPendingMove, and each next card gets order + 1.
        // A second call before the move is applied overwrites the first saved draw order.
        savedDrawOrder = drawOrder;
        setDrawOrder(order);
        if (next != null)
            next.raiseDrawOrder(order + 1);
        pendingMove = true;
    }

    public final GameLogic game;
    public CardSprite next;
    public Bitmap image;
    public int fromX;
    public int fromY;
    public int toX;
    public int toY;
    public int drawOrder;
    public int savedDrawOrder;
    public int pileKind;
    public int animStep;
    public int value;
    public int originX;
    public int originY;
    public int dragStartX;
    public int dragStartY;
    public int dragOffsetY;
    public int suit;
    public int posX;
    public int posY;
    public int pileIndex;
    public int restoreDrawOrder;
    public int cardId;
    public int rank;
    public int stockDrawOrder;
    public boolean faceUp;
    public boolean selected;
    public boolean enabled;
    public boolean restoreOnFlip;
    public boolean blocked;
    public boolean pendingMove;
    public int angle;
    public int flipTarget;
    public boolean moving;
    public boolean animating;
    public boolean flippingToFace;
    public boolean flippingToBack;
    public boolean hinted;
    public boolean targeted;
    public boolean dragging;
    public final int color;
}
