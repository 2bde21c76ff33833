package app.cards;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import java.util.ArrayList;

public abstract class GameLogic {
    public CardSprite dragCard = null;
    public final ArrayList<CardSprite> cards = new ArrayList<>();
    /** Card width and height in every game but Pyramid; a new CardSprite starts at minus these. */
    public int originX;
    public int originY;
    public final BaseGameActivity activity;
    public int viewHeight;
    public int viewWidth;
    /**
     * Pyramid's card width (and cardHeight its height); FreeCell and Spider keep the kinds of a
     * move's source and target pile in cardWidth and cardHeight.
     */
    public int cardWidth;
    public long lastTouchTime;
    public boolean dirty = true;
    public int hiddenStep;
    public int fromPile;
    public int spacing;
    public int toPile;
    public CardSprite head;
    public final Handler handler;
    public volatile boolean gameInProgress = false;
    public int cardHeight;
    public final ArrayList<IntPair> drawOrder = new ArrayList<>();
    public final PairComparator drawOrderComparator;
    public volatile boolean blocked;
    /**
     * Number of running sprite animations; GameView handles queued events only while it is zero or
     * below.
     */
    public int animationCount;
    public Object settings;
    public CardSprite tail;

    public void onCardDoubleTapped(CardSprite card) {
    }

    public abstract void onCardTouched(CardSprite card);

    public abstract void restoreOrDeal(Object settings);

    public GameLogic(BaseGameActivity activity) {
        this.activity = activity;
        handler = activity.handler;
        blocked = false;
        animationCount = 0;
        drawOrderComparator = new PairComparator();
    }

    public void reportWin(int score) {
        // The ColorUpdater runs later on the thread of the activity's handler, with the score and
        // the code 2.
        handler.post(new ColorUpdater(GameLogic.this, score, 2));
    }

    public void onReserveCardTouched(CardSprite card) {
    }

    public abstract void saveGame();

    public void onMoveStart() {
    }

    public abstract void onIdle();

    public abstract void onTouch(Triplet touch);

    public abstract void onDropAt(int x, int y);

    public abstract void drawOverlay(Canvas canvas, Paint overlayPaint);

    /**
     * The hooks run only on an actual change; setting the current value again calls neither of
     * them.
     */
    public final void setBlocked(boolean isLocked) {
        if (blocked != isLocked) {
            blocked = isLocked;
            if (blocked)
                onBlocked();
            else
                onUnblocked();
        }
    }

    public void undo() {

    }

    public void onBlocked() {

    }

    public abstract void onUnblocked();

    public void onStockTouched() {
    }

    public void onAnimStep() {

    }

    public void onFoundationTouched(int foundation) {

    }

    /**
     * Keeps the settings and tells the activity that a new game starts.
     */
    public void startNewGame(Object settings) {
        // The object is kept in settings so that retryGame hands back the same instance;
        // before the first save, retryGame passes null.
        this.settings = settings;
        activity.onNewGame(settings);
    }

    /**
     * Tells the activity that the game is retried, with the stored settings.
     */
    public void retryGame() {
        activity.onRetry(settings);
    }
}
