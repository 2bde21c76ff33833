package app.cards;

import android.graphics.Color;
import android.graphics.Paint;

import obvirel.bestcardslite.R;

/**
 * Bid picker for Thousand: -5 / +5 buttons to change the bid and
 * PASS / PLAY buttons to fold or accept it.
 */
public final class ThousandPanel {
    /** Current bid value. */
    public int score;
    /** Lower bound: -5 is enabled only while the bid is above it. */
    public int minScore;
    /** Upper bound: +5 is enabled only while the bid is below it. */
    public int maxScore;
    /** When {@code true}, {@link #onTouch(int, int)} responds to taps. */
    public boolean active;
    /** Owning game. */
    public final ThousandGame game;
    /** Anchor X coordinate of the panel (top-left corner). */
    public final int x;
    /** Anchor Y coordinate of the panel (top-left corner). */
    public final int y;
    /** Total panel width in pixels. */
    public final int width;
    /** Total panel height in pixels. */
    public final int height;
    /** -5 bid button. */
    public final MenuButton decreaseButton;
    /** +5 bid button. */
    public final MenuButton increaseButton;
    /** PASS button. */
    public final MenuButton passButton;
    /** PLAY button. */
    public final MenuButton playButton;
    /** Anti-aliased, centred white text paint. */
    public final Paint paint;
    public final CenteredTextPainter textPainter;
    /** Main green colour from the resources. */
    public final int greenColor;

    /**
     * Builds the panel: -5 / +5 in the top half, PASS / PLAY in the bottom half.
     *
     * @param g      owning game
     * @param x      panel anchor X (top-left)
     * @param y      panel anchor Y (top-left)
     * @param width  panel width in pixels
     * @param height panel height in pixels
     */
    public ThousandPanel(GameLogic g, int x, int y, int width, int height) {
        this.game = (ThousandGame) g;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        int textSize = height / 5;
        // -5 covers the left third of the top half and +5 the right third; no button covers the
        // middle third. With width 300 and height 100, -5 spans x to x+100 and +5 spans x+200 to
        // x+300, both 50 high.
        decreaseButton = new MenuButton(game.activity, x, y, width / 3, height / 2, "-5");
        increaseButton = new MenuButton(game.activity, x + 2 * width / 3, y, width / 3, height / 2, "+5");
        // PASS and PLAY split the bottom half evenly.
        passButton = new MenuButton(game.activity, x, y + height / 2, width / 2, height / 2, R.string.thousand_pass);
        playButton = new MenuButton(game.activity, x + width / 2, y + height / 2, width / 2, height / 2, R.string.thousand_play);
        // Only PLAY is enabled here. PASS gets its flag from setup, and the step buttons get
        // theirs from addScore.
        playButton.enabled = true;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        textPainter = new CenteredTextPainter();
        greenColor = g.activity.getResources().getColor(R.color.main_green);
    }

    /**
     * Adds the given step to the bid and enables -5 only while the bid is
     * above {@link #minScore} and +5 only while it is below {@link #maxScore}.
     *
     * @param delta signed delta (negative for {@code -5}, positive for {@code +5})
     */
    public void addScore(int delta) {
        this.score += delta;
        // Both bounds are exclusive for enabling. With minScore 100 and maxScore 120, only +5 is live
        // at 100, only -5 at 120, and both at 110.
        this.decreaseButton.enabled = (this.score > this.minScore);
        this.increaseButton.enabled = (this.score < this.maxScore);
    }

    /**
     * Hit-tests the four panel buttons against the given tap.
     *
     * @param xe x-position of the tap
     * @param ye y-position of the tap
     * @return {@code true} if the panel is active and the tap lies inside it
     */
    public boolean onTouch(int xe, int ye) {
        // Edges count as inside. A tap in the panel that misses every button is still consumed and
        // returns true.
        if (active && xe >= x && xe <= x + width && ye >= y && ye <= y + height) {
            if (decreaseButton.contains(xe, ye)) {
                addScore(-5);
            }
            if (increaseButton.contains(xe, ye)) {
                addScore(+5);
            }
            if (passButton.contains(xe, ye)) {
                // PASS in state 5 gives up the deal for player 0. In state 0 it records a zero bid
                // for player 0 and hands the turn to player 1. Any other state only deactivates
                // bidSlider.
                game.bidSlider.active = false;
                switch (game.state) {
                    case 5:
                        game.giveUp(0);
                        break;
                    case 0:
                        game.bids[0] = 0;
                        game.turnPlayer = 1;
                        game.playerBadges[0].updateScore(0);
                        game.autoPlay();
                        break;
                }
            }
            if (playButton.contains(xe, ye)) {
                // PLAY commits the current bid for player 0 in every state, before the state
                // switch.
                game.bids[0] = score;
                game.playerBadges[0].updateScore(score);
                game.topBid = score;
                game.bidSlider.active = false;
                switch (game.state) {
                    case 5: {
                        int mode = 0;
                        // If player 0 holds the turn, the game goes to state 6 and button bar mode
                        // 0. Otherwise it goes to state 7, the turn advances and mode 4 is shown.
                        if (game.turnPlayer == 0) {
                            game.state = 6;
                            game.highlightPlayable(true);
                        } else {
                            game.state = 7;
                            game.advanceTurn();
                            mode = 4;
                        }
                        game.statusBar.setState(mode);
                        break;
                    }
                    case 0:
                        game.turnPlayer = 1;
                        game.autoPlay();
                        break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Resets the panel for a bidding round and re-runs {@link #addScore(int)}
     * so the -5 / +5 buttons get the right enabled flag straight away.
     *
     * @param startScore  initial bid
     * @param floor       lower bound ({@link #minScore})
     * @param ceiling     upper bound ({@link #maxScore})
     * @param passEnabled whether PASS is enabled
     * @param share       {@code true} labels the PASS button SHARE
     */
    public void setup(int startScore, int floor, int ceiling, boolean passEnabled, boolean share) {
        score = startScore;
        minScore = floor;
        maxScore = ceiling;
        passButton.enabled = passEnabled;
        passButton.label = game.activity.getString(share ? R.string.thousand_share : R.string.thousand_pass);
        addScore(0);
    }
}
