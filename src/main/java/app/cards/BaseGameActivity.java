package app.cards;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import obvirel.bestcardslite.R;

/**
 * Common ancestor of the card-game activities: sizes the common buttons,
 * routes their clicks and drives the {@link GameView} through the
 * activity lifecycle.
 */
public abstract class BaseGameActivity extends Activity {

    /** The game view running the game loop. */
    public GameView engine;

    public Handler handler;

    /** The game's settings, read from and written to its .dat file. */
    public Object settings = null;

    /** Height of a menu button, set by {@link #sizeMenuButton(Button)}. */
    public int buttonSize = 0;

    /** File stem of the game's .dat and .png files. */
    public String gameName = "";

    /** {@code true} until {@link #layoutButtons()} has sized the buttons. */
    public boolean buttonsUnsized = true;

    /** {@code true} until the window first gains focus. */
    public boolean pendingLayout = true;

    public void onRetry(Object settings) {
    }

    public void openSettings() {
    }

    /**
     * Blocks or unblocks the game and toggles the button row: when
     * {@code showMenu} is {@code true} the menu buttons (new game,
     * statistics, help, settings and, if available, retry) are shown and the
     * in-game buttons hidden; when {@code false} the reverse.
     *
     * @param showMenu {@code true} to show the menu buttons.
     */
    public final void setButtonsVisible(boolean showMenu) {
        engine.setGameBlocked(showMenu);
        findViewById(R.id.menu_button).setVisibility(showMenu ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.newgame_button).setVisibility(showMenu ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.statistic_button).setVisibility(showMenu ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.help_button).setVisibility(showMenu ? View.VISIBLE : View.INVISIBLE);
        View undoButton = findViewById(R.id.undo_button);
        // findViewById returns null when the layout lacks a view, hence these checks. The menu,
        // newgame, statistic, help and buttons_layout views are used without checks, so they must
        // exist.
        if (undoButton != null) {
            undoButton.setVisibility(showMenu ? View.INVISIBLE : View.VISIBLE);
        }
        View retryButton = findViewById(R.id.retry_button);
        if (retryButton != null) {
            // Retry shows only together with the menu, and only while a logic exists and a game is
            // in progress.
            retryButton.setVisibility((showMenu && (engine.logic != null) && (engine.logic.gameInProgress)) ? View.VISIBLE : View.INVISIBLE);
        }
        View settingsButton = findViewById(R.id.settings_button);
        if (settingsButton != null) {
            settingsButton.setVisibility(showMenu ? View.VISIBLE : View.INVISIBLE);
        }
        View container = findViewById(R.id.buttons_layout);
        // Invalidating and requesting layout makes the row redraw and re-measure after the
        // visibility changes.
        container.invalidate();
        container.requestLayout();
    }

    /**
     * Sizes a button to a height of the smaller of a tenth of the view's
     * height and a fifteenth of its width, and three times that wide.
     *
     * @param button the button to size
     */
    public final void sizeButton(Button button) {
        // The height is the smaller of height / 10 (integer division) and 0.2 * width / 3. A
        // 1080x1920 view gives min(192, 72) = 72, so the button is 216x72 with 36 px text. Before
        // layout both sizes are 0 and the button collapses.
        int h = (int) Math.min(engine.getHeight() / 10, 0.2 * engine.getWidth() / 3);
        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.width = 3 * h;
        params.height = h;
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 2);
    }

    /**
     * Sizes a menu button to 65 % of the {@link #sizeButton(Button)} height
     * and stores that height in {@link #buttonSize}.
     *
     * @param button a button inside a {@link RelativeLayout}
     */
    public final void sizeMenuButton(Button button) {
        // For a base of 72, h = (int) 46.8 = 46, giving a 138x46 button with 23 px text.
        int h = (int) (0.65 * Math.min(engine.getHeight() / 10, 0.2 * engine.getWidth() / 3));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        params.width = 3 * h;
        params.height = h;
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 2);
        buttonSize = h;
    }

    /**
     * Sizes a wide button: 65 % of the {@link #sizeButton(Button)} height
     * and six times that wide.
     *
     * @param button a button inside a {@link RelativeLayout}
     */
    public final void sizeWideButton(Button button) {
        // Same height as a menu button but twice as wide, so 276x46 for a base of 72. buttonSize
        // is left untouched.
        int h = (int) (0.65 * Math.min(engine.getHeight() / 10, 0.2 * engine.getWidth() / 3));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        params.width = 6 * h;
        params.height = h;
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 2);
    }

    /**
     * Click router for the common button row.
     *
     * @param view the clicked button
     */
    public void onButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.menu_button:
                setButtonsVisible(true);
                break;
            case R.id.retry_button:
                engine.enqueueAction(1);
                break;
            case R.id.newgame_button:
                findViewById(R.id.statistic_button).setVisibility(View.INVISIBLE);
                findViewById(R.id.help_button).setVisibility(View.INVISIBLE);
                View button = findViewById(R.id.retry_button);
                if (button != null) {
                    findViewById(R.id.retry_button).setVisibility(View.INVISIBLE);
                }
                button = findViewById(R.id.settings_button);
                if (button != null) {
                    findViewById(R.id.settings_button).setVisibility(View.INVISIBLE);
                }
                View container = findViewById(R.id.buttons_layout);
                container.invalidate();
                container.requestLayout();
                // The engine action codes come from these buttons: newgame queues 0, retry queues
                // 1 and undo queues 2.
                engine.enqueueAction(0);
                break;
            case R.id.statistic_button:
                openStatistics();
                break;
            case R.id.help_button:
                openHelp();
                break;
            case R.id.settings_button:
                openSettings();
                break;
            case R.id.undo_button:
                engine.enqueueAction(2);
                break;
            default:
                break;
        }
    }

    /** Opens the statistics screen. */
    public abstract void openStatistics();

    /** Opens the help screen. */
    public abstract void openHelp();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread in onCreate.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the menu buttons, stops the game loop, saves a screenshot of the
     * board and lets the game logic save its state.
     */
    @Override
    public final void onPause() {
        super.onPause();
        // Order matters here. The menu shows and the game blocks first, then the loop flag clears,
        // then the board screenshot is drawn and saved, and the logic's saveGame runs last.
        setButtonsVisible(true);
        isFinishing();
        // onResume sets this again and starts a new Thread on the engine, so each resume uses its
        // own thread.
        engine.running = false;
        try {
            // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. If allocation still fails,
            // pausing carries on without a screenshot.
            Bitmap screenshot = Bitmap.createBitmap(engine.getWidth(), engine.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(screenshot);
            canvas.drawBitmap(engine.background, 0, 0, engine.bitmapPaint);
            engine.logic.drawOverlay(canvas, engine.overlayPaint);
            engine.saveBitmap(screenshot);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // Runs whether or not the screenshot succeeded.
        engine.logic.saveGame();
    }

    /** Restarts the game loop on a new thread. */
    @Override
    public final void onResume() {
        super.onResume();
        engine.running = true;
        new Thread(engine).start();
    }

    /** On the first focus gain, switches the button row to its in-game state. */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // pendingLayout restricts this to the first focus gain. Later focus gains leave the row as
        // it stands.
        if (hasFocus && pendingLayout) {
            pendingLayout = false;
            setButtonsVisible(false);
        }
    }

    public abstract void layoutButtons();

    public abstract void onNewGame(Object settings);

    public abstract void onGameWon(Object settings, int score);
}
