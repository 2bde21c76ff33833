package obvirel.bestcardslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import app.cards.BaseGameActivity;
import app.cards.GameView;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for a game screen under Robolectric: starts the activity, hands its
 * SurfaceView a holder whose canvas draws into a bitmap, calls surfaceCreated after layout, lets
 * the game loop run, sends taps and drags, and saves pictures of the screen.
 */
public final class GameHost implements SurfaceHolder {
    public final ActivityController<? extends BaseGameActivity> controller;
    public final BaseGameActivity activity;
    public final GameView engine;
    public Bitmap board;
    /** A surface that is valid for the game loop; the loop draws through lockCanvas. */
    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return true;
        }
    };

    /** The last game started: its loop stops when the next one starts. */
    private static GameHost last;

    public GameHost(Class<? extends BaseGameActivity> game, Intent intent) {
        if (last != null) last.engine.running = false;
        last = this;
        controller = Robolectric.buildActivity(game, intent).create().start();
        activity = controller.get();
        engine = activity.engine;
        engine.holder = this;
        controller.postCreate(null).resume().visible();
        idle();
        board = Bitmap.createBitmap(engine.getWidth(), engine.getHeight(), Bitmap.Config.ARGB_8888);
        engine.surfaceCreated(this);
        controller.windowFocusChanged(true);
        settle();
    }

    public GameHost(Class<? extends BaseGameActivity> game) {
        this(game, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), game));
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the game loop take the queued events and the animations end. */
    public void settle() {
        long end = System.currentTimeMillis() + 5000;
        do {
            idle();
            sleep(30);
        } while (System.currentTimeMillis() < end
                && (!engine.events.isEmpty() || engine.logic == null || engine.logic.animationCount > 0));
        sleep(60);
        idle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    /** A user's tap: down, then up, at one point. */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        settle();
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** A user's drag from one point to another. */
    public void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        settle();
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            settle();
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        settle();
    }

    /** A button of the screen, as a user taps it. */
    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
        settle();
    }

    /** Leaves the game as the system does when the user goes back to the menu. */
    public void finish() {
        controller.pause().stop().destroy();
        idle();
    }

    /**
     * Saves the screen: the board under the window's views. The loop waits meanwhile, so that the
     * board holds one whole frame; the picture is returned.
     */
    public Bitmap screenshot(String name) {
        boolean running = engine.running;
        engine.running = false;
        sleep(150);
        Canvas canvas = new Canvas(board);
        canvas.drawBitmap(engine.background, 0, 0, engine.bitmapPaint);
        engine.logic.drawOverlay(canvas, engine.overlayPaint);
        Bitmap screen = board.copy(Bitmap.Config.ARGB_8888, true);
        activity.findViewById(R.id.buttons_layout).draw(new Canvas(screen));
        if (running) {
            engine.running = true;
            new Thread(engine).start();
        }
        save(screen, name);
        return screen;
    }

    public static File save(Bitmap bitmap, String name) {
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /** A picture of a screen without a SurfaceView. */
    public static File screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return save(screen, name);
    }

    @Override public Surface getSurface() { return surface; }
    @Override public Canvas lockCanvas() { return new Canvas(board); }
    @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(board); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, board.getWidth(), board.getHeight()); }
}
