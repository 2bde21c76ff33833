package app.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

import obvirel.bestcardslite.R;

/**
 * Base class for an animated card game surface view.
 * Handles table drawing, user input, drawing loop, base interaction
 * methods to be overridden in concrete implementations.
 */
public abstract class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Handle for the viewing surface.
     */
    public SurfaceHolder holder;

    /**
     * Paint object for bitmap drawing.
     */
    public final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);

    /**
     * Paint object for overlay drawing.
     */
    public final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Card game table image.
     */
    public Bitmap background;

    /**
     * Indicates if the drawing loop runs.
     */
    public volatile boolean running = false;

    /**
     * Game logic instance.
     */
    public volatile GameLogic logic;

    /**
     * Event queue.
     */
    public final ArrayDeque<MoveRecord> events = new ArrayDeque<>();

    /**
     * Owning activity.
     */
    public BaseGameActivity activity;

    /**
     * Settings handed to the game logic when a new game starts.
     */
    public volatile Object settings = null;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        // The context must be a BaseGameActivity, otherwise the cast throws ClassCastException.
        activity = (BaseGameActivity) context;
        setFocusable(true);
    }

    public abstract void onSurfaceReady();

    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        // layoutButtons runs on every surface creation, while the table image is decoded only the
        // first time.
        activity.layoutButtons();
        // Load the table background once
        if (background == null)
            background = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.background_game);
        onSurfaceReady();
    }

    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Writes the bitmap as a PNG file to the app's files directory and recycles it.
     *
     * @param bitmap Bitmap to write.
     */
    public final void saveBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        FileOutputStream stream = null;
        try {
            try {
                // The file is named after activity.gameName in the app's files directory. The
                // bitmap is recycled after writing, so the caller must not use it afterwards.
                stream = new FileOutputStream(new File(activity.getFilesDir(), activity.gameName + ".png"));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                bitmap.recycle();
            } finally {
                if (stream != null)
                    stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker loop: handles one queued event per pass while no animation runs
     * and redraws the table and the game overlay.
     */
    @Override
    public final void run() {
        while (running) {
            // Until a logic instance is set, the loop repeats without drawing or sleeping.
            if (logic == null)
                continue;
            // The queue stays locked while the event is handled, so enqueueAction and onTouchEvent
            // wait until the logic call returns.
            synchronized (events) {
                // While cards animate, the event stays queued and is handled once they stop.
                if (!events.isEmpty() && logic.animationCount <= 0) {
                    MoveRecord currentEvent = events.poll();
                        switch (currentEvent.type) {
                            // Action values other than 0, 1 and 2 are ignored.
                            case 0: // Action event
                                switch (currentEvent.action) {
                                    case 0: // New game
                                        logic.startNewGame(settings);
                                        break;
                                    case 1: // Retry
                                        logic.retryGame();
                                        break;
                                    case 2: // Undo
                                        logic.undo();
                                        break;
                                }
                                break;
                            case 1: // Touch event
                                logic.onTouch(currentEvent.touch);
                                break;
                        }
                }
            }
            if (holder.getSurface().isValid()) {
                Canvas canvas = holder.lockCanvas(null);
                if (canvas != null) {
                    canvas.drawBitmap(background, 0, 0, bitmapPaint);
                    logic.drawOverlay(canvas, overlayPaint);
                }
                // The canvas is unlocked only when locking returned one.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Adds a game action record to the event queue.
     *
     * @param action Action code: 0 new game, 1 retry, 2 undo.
     */
    public final void enqueueAction(int action) {
        synchronized (events) {
            events.add(new MoveRecord(action));
        }
    }

    /**
     * Touch handler fills the event queue with touch actions to process
     * in the game worker thread.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // While the game is blocked, touches only hide the buttons and are not queued; returning
        // true keeps the gesture's later events coming to this view.
        if (logic.blocked) {
            activity.setButtonsVisible(false);
        } else {
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            // Raw screen coordinates minus the view's screen position give view coordinates; a raw
            // X of 300 on a view at X 100 becomes 200.
            Triplet touch = new Triplet(event.getActionMasked(), (int) event.getRawX() - loc[0], (int) event.getRawY() - loc[1]);
            synchronized (events) {
                // A pending move event is replaced by the newer one
                if (!events.isEmpty() && events.getLast().type == 1 && events.getLast().touch.action == MotionEvent.ACTION_MOVE)
                    events.removeLast();
                // Only a trailing move is dropped, and it is dropped whatever the new action is,
                // so a down or up that follows a move also replaces that move.
                events.add(new MoveRecord(touch));
            }
        }
        return true;
    }

    /**
     * Sets lock flag for the game field.
     *
     * @param isLocked Lock flag value.
     */
    public void setGameBlocked(boolean isLocked) {
        // Before a logic instance exists, the lock request is discarded.
        if (logic != null)
            logic.setBlocked(isLocked);
    }

    /**
     * Stores the settings object handed to the game logic when a new game starts.
     *
     * @param settings Active game settings.
     */
    public void setSettingsCopy(Object settings) {
        this.settings = settings;
    }
}
