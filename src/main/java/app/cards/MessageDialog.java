package app.cards;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import obvirel.bestcardslite.R;

/**
 * Message dialog of the Thousand game with CANCEL / OK buttons. What a
 * button does depends on the game's previous state.
 */
public final class MessageDialog {
    /** Whether the dialog is shown and responds to taps. */
    public boolean visible;
    /** Layout of the message text, built in {@link #show(String, int, boolean)}. */
    public StaticLayout layout;
    /** Owning game. */
    public final ThousandGame game;
    /** Anchor X coordinate of the dialog (top-left corner). */
    public final int x;
    /** Anchor Y coordinate of the dialog (top-left corner). */
    public final int y;
    /** Vertical offset of the laid-out text inside the dialog. */
    public int textY;
    /** Total dialog width in pixels. */
    public final int width;
    /** Total dialog height in pixels. */
    public final int height;
    /** CANCEL button. */
    public final MenuButton cancelButton;
    /** OK button. */
    public final MenuButton okButton;
    /** Anti-aliased paint the text paint is based on. */
    public final Paint paint;
    /** White text paint for the message. */
    public final TextPaint textPaint;
    /** Main green colour from the resources. */
    public final int color;

    /**
     * Builds the dialog with its two buttons in the bottom quarter.
     *
     * @param game   owning game
     * @param x      anchor X (top-left corner)
     * @param y      anchor Y (top-left corner)
     * @param width  dialog width in pixels
     * @param height dialog height in pixels
     */
    public MessageDialog(ThousandGame game, int x, int y, int width, int height) {
        this.game = game;
        this.x = x;
        this.y = y;
        this.textY = 0;
        this.width = width;
        this.height = height;
        int textSize = height / 8;
        // CANCEL and PLAY-style OK share the bottom quarter, CANCEL on the left half and OK on the
        // right.
        cancelButton = new MenuButton(game.activity, x, y + 3 * height / 4, width / 2, height / 4, R.string.cancel_string);
        okButton = new MenuButton(game.activity, x + width / 2, y + 3 * height / 4, width / 2, height / 4, R.string.ok_string);
        // OK starts enabled, while show sets CANCEL's flag for each message.
        okButton.enabled = true;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(paint);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.WHITE);
        color = game.activity.getResources().getColor(R.color.main_green);
    }

    /**
     * Dispatches a tap to the CANCEL / OK handler.
     *
     * @param touchX x-position of the tap
     * @param touchY y-position of the tap
     * @return {@code true} if the dialog is visible and the tap lies inside it
     */
    public boolean onTouch(int touchX, int touchY) {
        // Edges count as inside. A tap in the dialog that misses both buttons is still consumed.
        if (!visible || touchX < x || touchX > x + width || touchY < y || touchY > y + height) {
            return false;
        }
        if (cancelButton.contains(touchX, touchY)) {
            game.dialog.visible = false;
            // CANCEL hides the dialog and resumes according to previousState. Any unlisted state
            // only hides it.
            switch (game.previousState) {
                case -1:
                    game.state = 0;
                    // From state -1 bidding restarts in state 0 at 120 if the current player has
                    // barrel turns, otherwise at 100. The turn then advances through players 0 to
                    // 2.
                    int score = game.barrelTurns[game.currentPlayer] > 0 ? 120 : 100;
                    game.topBid = score;
                    game.bids[game.currentPlayer] = score;
                    game.playerBadges[game.turnPlayer].updateScore(game.bids[game.turnPlayer]);
                    // Advance the turn, wrapping back to 0 after the third player.
                    if (++game.turnPlayer > 2) {
                        game.turnPlayer = 0;
                    }
                    game.autoPlay();
                    break;
                case 0:
                    // Asked again on coming back to the bidding: bidding goes on.
                    game.state = 0;
                    game.autoPlay();
                    break;
                case 1:
                    game.collectTrick();
                    break;
                case 5:
                    game.state = 5;
                    game.settleTurn();
                    break;
                case 10:
                    game.newDeal();
                    break;
            }
        }
        if (okButton.contains(touchX, touchY)) {
            game.dialog.visible = false;
            // OK hides the dialog, decrements dealer and redeals, whatever the previous state.
            game.dealer--;
            game.newDeal();
        }
        return true;
    }

    /**
     * Shows the dialog with the given message, prefixed by the player's name
     * when {@code playerIndex} is not negative.
     */
    public void show(String message, int playerIndex, boolean cancelEnabled) {
        StringBuilder text = new StringBuilder();
        if (playerIndex >= 0) {
            // playerIndex must lie from 0 to 2, and playerNames must already be filled by a
            // ScoreRenderer.
            text.append(ScoreRenderer.playerNames[playerIndex]).append("\n");
        }
        text.append(message);
        // The text wraps at the full dialog width, centred, with normal line spacing.
        layout = new StaticLayout(text.toString(), textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // Centres the text in the top three quarters, above the buttons. With height 400 and a 100
        // px layout, textY = (400 - 100 - 100) / 2 = 100. Text taller than that space makes it
        // negative.
        textY = (height - height / 4 - layout.getHeight()) / 2;
        // cancelEnabled decides whether CANCEL responds, while OK stays enabled.
        cancelButton.enabled = cancelEnabled;
        visible = true;
    }
}
