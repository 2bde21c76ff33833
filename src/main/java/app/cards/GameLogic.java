package app.cards;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import java.util.ArrayList;

public abstract class GameLogic {
    public CardSprite dragCard = null;
    public final ArrayList<CardSprite> cards = new ArrayList<>();
    public int originX;
    public int originY;
    public final BaseGameActivity activity;
    public int minChain;
    public int maxChain;
    public int cardWidth;
    public long lastMoveTime;
    public boolean dirty = true;
    public int scrollOffset;
    public int stackGap;
    public int spacing;
    public int pileCount;
    public CardSprite head;
    public final Handler handler;
    public volatile boolean busy = false;
    public int cardHeight;
    public final ArrayList<IntPair> stacks = new ArrayList<>();
    public final PairComparator moveLog;
    public volatile boolean blocked;
    /**
     * Number of running sprite animations; GameView handles queued events only while it is zero or
     * below.
     */
    public int animationCount;
    public Object dragPayload;
    public CardSprite tail;

    public void onCardPicked(CardSprite card) {
    }

    public abstract void onCardTouched(CardSprite card);

    public abstract void onSettingsApplied(Object settings);

    public GameLogic(BaseGameActivity activity) {
        this.activity = activity;
        handler = activity.handler;
        blocked = false;
        animationCount = 0;
        moveLog = new PairComparator();
    }

    public void postDeferred(int width) {
        // The ColorUpdater runs later on the thread of the activity's handler, with width and the
        // code 2.
        handler.post(new ColorUpdater(GameLogic.this, width, 2));
    }

    public void onCardDropped(CardSprite card) {
    }

    public abstract void onUpdate();

    public void onMoveStart() {
    }

    public abstract void onIdle();

    public abstract void onTouch(Triplet cursorTrip);

    public abstract void onResize(int width, int height);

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

    public void onRestart() {

    }

    public void onBlocked() {

    }

    public abstract void onUnblocked();

    public void onGameStart() {
    }

    public void onAnimStep() {

    }

    public void onCountChanged(int count) {

    }

    /**
     * Stores the settings and hands them to the activity.
     */
    public void saveSettings(Object settings) {
        // The object is kept in dragPayload so that loadSettings hands back the same instance;
        // before the first save, loadSettings passes null.
        dragPayload = settings;
        activity.onGameAction(settings);
    }

    /**
     * Hands the stored settings back to the activity.
     */
    public void loadSettings() {
        activity.onStateRestored(dragPayload);
    }
}
