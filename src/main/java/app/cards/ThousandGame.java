/*
 * Runs a three-seat, 24-card trick-taking game in which seat 0 is the touch-screen player and
 * seats 1 and 2 are played by the computer. The game covers dealing, bidding, the talon exchange,
 * trick play, deal scoring with barrel, strike and give-up counters, saving and restoring, and
 * drawing the table. The integer state drives the flow: onTouch and onCardTouched handle player
 * input, onIdle moves the computer steps on, and most methods end by setting the next state. State
 * -1 is a fresh deal, 0 is bidding, 1 shows the three table cards, 2 to 5 cover taking and passing
 * on the talon, 6 to 8 cover trick play, 9 scores the deal, 11 ends the game and 55 waits on the
 * dialog. Per-seat arrays share the index 0 to 2, and cards share the index (suit - 1) * 6 + rank.
 * saveGame and restoreOrDeal write and read the same fields in the same order.
 */
package app.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import obvirel.bestcardslite.R;

/**
 * The lists here are raw ArrayLists of boxed card indices, and every read casts back to Integer,
 * so the unchecked warnings are suppressed for the whole class.
 */
@SuppressWarnings("unchecked")
public final class ThousandGame extends GameLogic {

    /**
     * Kept so layoutHand and restoreOrDeal can centre the player's row of cards horizontally.
     */
    public final int screenWidth;

    /**
     * Per-seat counters that last across deals. Only startNewGame resets them, and they are saved
     * and restored with the game. barrelTurns is set to 3 when a score is clamped at 880, and a
     * seat counts as on the barrel while it is above 0. barrelStrikes counts each time a seat
     * leaves the barrel by penalty, and giveUps counts the deals a seat has given up.
     */
    public int[] zeroRoundCount = new int[3],
            zeroStreak = new int[3],
            barrelTurns = new int[3],
            barrelStrikes = new int[3],
            giveUps = new int[3];

    /**
     * One list of card indices per seat. hands[0] belongs to the player and is kept sorted for
     * display. After evaluateHand, the computer seats' lists hold their intended play order rather
     * than sorted order.
     */
    public ArrayList[] hands = new ArrayList[3];

    // cards not yet played to a trick
    public final ArrayList unplayed = new ArrayList();

    /**
     * previousState holds the state in force when a dialog took over (state 55). dealer moves one
     * seat on with each newDeal, so the first bidder is the seat after it.
     */
    public int previousState, dealer;
    /**
     * currentPlayer opens the bidding, then becomes the declarer, and during play it is the seat
     * that leads the current trick or won the last one. turnPlayer is the seat whose move it is.
     * Play tests turnPlayer == currentPlayer to tell whether a trick has just been led or has come
     * full circle.
     */
    public int currentPlayer, turnPlayer, declarer;
    /**
     * The highest bid so far in the auction. It starts at 100, or 120 when the opener is on the
     * barrel, and computer seats raise it 5 at a time.
     */
    public int topBid;
    /**
     * The phase the game is in. onTouch, onIdle and restoreOrDeal each branch on this value.
     */
    public int state;
    /**
     * In bids, -1 means not yet bid and 0 means passed, and autoPlay counts the zeros to find when
     * the auction is over. meldPoints is what each seat has taken this deal, trick points plus
     * melds. trick holds the card each seat has on the table, with -1 for an empty place. talon
     * holds the two set-aside cards, with -1 for an empty slot. bidLimit is a computer seat's
     * planned ceiling, and maxBid is the most any seat may bid.
     */
    public int[] bids = new int[3],
            meldPoints = new int[3],
            scores = new int[3],
            trick = new int[3],
            talon = new int[2],
            bidLimit = new int[3],
            maxBid = new int[3];

    /**
     * handX/handY give the point each seat's cards fly to. For computer seats it lies just past
     * the left or right screen edge, and for seat 0 it is the bottom edge. slotX/slotY give the
     * place on the table in front of each seat.
     */
    public final int[] handX = new int[3],
                slotX = new int[3],
                handY = new int[3],
                slotY = new int[3];

    // row position and card spacing of the player's hand
    public final int handRowY, cardSpacing;

    /**
     * One badge per seat, showing the seat's name, meldPoints and bid. drawOverlay paints these
     * badges directly.
     */
    public final ScoreBadge[] playerBadges = new ScoreBadge[3];

    /**
     * The score panel and counterPanel sit at the same top-centre spot, and a tap that no control
     * claims swaps their visibility. Only one of the two is meant to show at a time.
     */
    public final ScoreRenderer scorePanel;
    public final IconStrip counterPanel;
    public final MessageBox statusBar;
    /**
     * The bid slider used by seat 0 while bidding and when settling the final bid in settleTurn.
     */
    public final ThousandPanel bidSlider;
    /**
     * Stays disabled until both talon slots hold a card during the player's own talon exchange.
     */
    public final MenuButton giveButton;
    public final SuitBitmaps trumpIndicator;
    /**
     * Modal message for redeal rules and give-ups. While it is visible, several paths return early
     * and wait.
     */
    public final MessageDialog dialog;

    /**
     * 0 means no trump yet, and 1 to 4 match a card's suit. declareMeld sets 5 when an ace
     * completes four aces, and the trump indicator draws a separate bitmap for it.
     */
    public int trumpSuit;

    /**
     * Sizes everything from the screen dimensions, builds the 24 card sprites and places the
     * panels. No game is dealt here; startNewGame or restoreOrDeal does that.
     */
    public ThousandGame(BaseGameActivity context, int w, int h) {
        super(context);
        int W = screenWidth = w,
                H = h;

        // Example with W 1400: originX 100, originY 137, spacing 45, hiddenStep 17, cardSpacing
        // 91.
        originX = W / 14;
        originY = (int)(originX * 1.37);
        spacing = originY / 3;
        hiddenStep = originY / 8;
        cardSpacing = (W - originX * 3) / 12;

        // The player's row sits 1.25 card heights above the bottom edge. Example: H 800 with
        // originY 137 gives 800 - 171 = 629.
        handRowY = H - originY * 5 / 4;

        // midY is the top of a card centred vertically. Slot 0 sits just below the middle, and
        // slots 1 and 2 sit level with each other, one card width plus a 10-pixel gap to either
        // side of centre.
        final int centerX = W / 2,
                centerY = H / 2,
                midY = centerY - originY / 2;
        handX[0] = centerX - originX / 2;
        handY[0] = H;
        slotX[0] = centerX - originX / 2;
        slotY[0] = midY + originY / 2 + 10;
        handX[1] = -originX;
        handY[1] = midY - originY / 2;
        slotX[1] = centerX - originX * 3 / 2 - 10;
        slotY[1] = midY - originY / 2;
        handX[2] = W;
        handY[2] = midY - originY / 2;
        slotX[2] = centerX + originX / 2 + 10;
        slotY[2] = midY - originY / 2;

        // bitmap resource IDs – 24 cards: 9, J, Q, K, 10, A in each suit
        final int[] drawables = {
            R.drawable.piki9, R.drawable.pikij, R.drawable.pikiq, R.drawable.pikik,
                R.drawable.piki10, R.drawable.pikia,
            R.drawable.bubni9, R.drawable.bubnij, R.drawable.bubniq, R.drawable.bubnik,
                R.drawable.bubni10, R.drawable.bubnia,
            R.drawable.kresti9, R.drawable.krestij, R.drawable.krestiq, R.drawable.krestik,
                R.drawable.kresti10, R.drawable.krestia,
            R.drawable.chervi9, R.drawable.chervij, R.drawable.cherviq, R.drawable.chervik,
                R.drawable.chervi10, R.drawable.chervia
        };

        // trick-taking points: 9=0, J=2, Q=3, K=4, 10=10, A=11
        final int[] pts = { 0, 2, 3, 4, 10, 11 };

        // Card-back and shared bitmaps are loaded at the same card size that the faces are scaled
        // to below.
        CardBitmaps.loadBitmaps(context, originX, originY);
        for (int j = 0; j < 3; j++)
            hands[j] = new ArrayList();

        // idx runs suit * 6 + rank while the sprite's suit field is suit + 1, so each card's index
        // is (suit - 1) * 6 + rank. Example: the king (rank 3) of suit 3 is index 15. Inside a
        // suit a higher index means a higher rank, and the trick comparisons rely on that.
        int idx = 0;
        for (int suit = 0; suit < 4; suit++)
            for (int rank = 0; rank < 6; rank++, idx++) {
                CardSprite c = new CardSprite(this,
                        Bitmap.createScaledBitmap(
                                BitmapFactory.decodeResource(
                                        context.getResources(), drawables[idx]),
                                originX, originY, true),
                        idx, rank, suit + 1);
                // The card value is its trick-taking points, taken by rank from pts.
                c.value = pts[rank];
                cards.add(c);
            }

        // player panels: bottom-right, left, right; index 3 is the top-center bar
        int[] panelX = new int[4], panelY = new int[4];
        // Badges are badgeWidth wide and badgeHeight high. Example: H 800 gives 200 by 100.
        int badgeHeight = H / 8, badgeWidth = badgeHeight * 2;
        // Each badge is placed 10 pixels left of or above its anchor. Seat 0's badge sits above
        // the player's row, and the badges for seats 1 and 2 sit above their table slots.
        panelX[0] = W - badgeWidth - 10;
        panelY[0] = handRowY - badgeHeight - 10;
        panelX[1] = 10;
        panelY[1] = slotY[1] - badgeHeight - 10;
        panelX[2] = W - badgeWidth - 10;
        panelY[2] = slotY[2] - badgeHeight - 10;
        panelX[3] = centerX - badgeWidth * 3 / 2;
        panelY[3] = 10;
        for (int i = 0; i < 3; i++) {
            playerBadges[i] = new ScoreBadge(
                    context, panelX[i], panelY[i], badgeWidth, badgeHeight, i);
            playerBadges[i].visible = true;
        }

        // The score panel is three badges wide and one badge high. counterPanel is as wide but
        // badgeWidth high, so it reaches below the score panel's bottom edge, and onTouch tests
        // that larger area.
        scorePanel = new ScoreRenderer(context,
                centerX - badgeWidth * 3 / 2, panelY[3], badgeWidth * 3, badgeHeight);
        counterPanel = new IconStrip(this,
                centerX - badgeWidth * 3 / 2, panelY[3], badgeWidth * 3, badgeWidth);
        scorePanel.visible = true;
        counterPanel.visible = false;

        // The status line is centred horizontally a quarter card above the player's row.
        statusBar = new MessageBox(context, W / 2, handRowY - originY / 4, originY / 4);

        // The slider covers the middle half of the screen, from the top of the side slots down to
        // the bottom of slot 0.
        bidSlider = new ThousandPanel(this,
                W / 4, slotY[1], W / 2, (slotY[0] + originY) - slotY[1]);

        giveButton = new MenuButton(context,
                centerX - originX * 5 / 2, slotY[1], originX * 5, originY,
                R.string.thousand_give_cards);
        // The trump bitmap is one card width square, placed just left of the top-centre panels.
        trumpIndicator = new SuitBitmaps(context,
                centerX - badgeWidth * 3 / 2 - originX * 3 / 2, panelY[3], originX, originX);
        // The dialog's top is the lower of the left badge's top and a point derived from the row
        // height, so it stays above the player's cards.
        dialog = new MessageDialog(this,
                W / 4, Math.min(panelY[1], handRowY - originY / 4 - centerY), W / 2, H / 2);
    }

    // Rounds n to the nearest multiple of 5
    public static int roundToFive(int n) {
        // Only the last digit is looked at. For non-negative n, 0 to 2 round down, 3 to 7 go to
        // the next 5 and 8 or 9 go up to the next 10. Examples: 142 gives 140, 143 gives 145, 148
        // gives 150.
        int lastDigit = n % 10, result = n - lastDigit;
        if (lastDigit >= 3)
        	if (lastDigit > 2 && lastDigit < 8)
        		result += 5;
        	else
        		result += 10;
        return result;
    }

    // End of the bidding for the declarer: give up the deal or play it
    public final void settleTurn() {
        // mustBid forbids giving up. It holds when the seat has given up three times and setting
        // 11 is on, when the seat is on the barrel and setting 14 is 0, or when anyone is on the
        // barrel and setting 14 is 1.
        ArrayList options = (ArrayList) settings;
        boolean mustBid = giveUps[currentPlayer] >= 3
                && (Integer) options.get(11) > 0
                || barrelTurns[currentPlayer] > 0
                        && (Integer) options.get(14) == 0
                || (barrelTurns[0] > 0 || barrelTurns[1] > 0 || barrelTurns[2] > 0)
                        && (Integer) options.get(14) == 1;
        int p = currentPlayer;
        if (p > 0) {
            // A computer declarer gives up when half its bid exceeds its limit. Example: bid 160
            // with bidLimit 70 gives 80 > 70, so it gives up unless mustBid holds.
            if (bids[p] / 2 > bidLimit[p] && !mustBid) {
                giveUp(p);
                return;
            }
            // Otherwise the final bid is raised to the limit when the limit is higher. Example:
            // bid 120 with limit 140 becomes 140.
            bids[p] = Math.max(bids[p], bidLimit[p]);
            playerBadges[currentPlayer].updateScore(bids[currentPlayer]);
            // After the exchange turnPlayer is still the declarer, so play opens with the player
            // (state 6) or with a computer seat (state 7, handled by advanceTurn).
            if (turnPlayer == 0) {
                state = 6;
                highlightPlayable(true);
                statusBar.setState(0);
            } else {
                state = 7;
                advanceTurn();
                statusBar.setState(4);
            }
        } else {
            // The player's slider starts at the current bid, ranges up to maxBid[0] and offers
            // giving up only when mustBid is false.
            bidSlider.setup(bids[0], bids[0], maxBid[0], !mustBid, true);
            bidSlider.active = true;
            statusBar.setState(12);
        }
    }

    // Declarer takes the talon
    public final void takeTalon() {
        // Only reached with currentPlayer as the declarer, who has just taken the three table
        // cards in collectTrick.
        int p = currentPlayer;
        if (p > 0) {
            state = 4;
            for (int i = 0; i < 2; i++) {
                // A computer declarer sets aside the last two cards of its hand. Its list was
                // reordered by evaluateHand, so these are its lowest-ranked leftovers. Then onIdle
                // handles state 4.
                talon[i] = (Integer) hands[turnPlayer].remove(hands[turnPlayer].size() - 1);
                cards.get(talon[i]).faceUp = false;
                cards.get(talon[i]).animateTo(slotX[1 + i], slotY[1 + i], i, 5, i, i + 52);
            }
            statusBar.setState(4);
        } else {
            // The player chooses the two cards by touch in state 3 instead.
            state = 3;
            statusBar.setState(11);
        }
    }

    // True if the card is an ace or every card above it has already been played
    public final boolean isTopCard(int card) {
        // Index + 5 - i runs over the higher cards of the same suit, from the ace down to the next
        // card, as i runs up from the rank to 4. unplayed holds the cards not yet played.
        for (int i = cards.get(card).rank; i < 5; i++)
            if (unplayed.indexOf(card + 5 - i) > -1)
                return false;
        return true;
    }

    /**
     * Deals seven cards to each seat plus one extra per seat, and the three extras go face down on
     * the table. All 24 indices are marked in dealt, and the deal resets the per-deal arrays and
     * rotates the dealer.
     */
    public final void newDeal() {
        boolean[] dealt = new boolean[24];
        unplayed.clear();
        for (int i = 0; i < 24; i++) {
            dealt[i] = false;
            unplayed.add(i);
        }
        ArrayList talonCards = new ArrayList();
        Random rand = new Random();
        for (int p = 0; p < 3; p++) {
            hands[p].clear();
            for (int c = 0; c < 7; c++) {
                // A random start that lands on a taken card walks forward and wraps at 23, so each
                // draw ends on a free card. 21 draws in all never exhaust the 24 cards.
                int card = rand.nextInt(23);
                while (dealt[card])
                    if (++card > 23)
                        card = 0;
                hands[p].add(card);
                dealt[card] = true;
                cards.get(card).resetAt(handX[p], handY[p], true, c);
                cards.get(card).setPile(c, 5);
                cards.get(card).setBlocked(false);
            }
            // The order of a hand only matters for display here, since evaluateHand reorders the
            // computer hands afterwards.
            Collections.sort(hands[p]);
            // -1 marks every seat as not yet bid, and autoPlay treats only 0 as a pass.
            bids[p] = -1;
            meldPoints[p] = 0;
            trick[p] = -1;
            int card = rand.nextInt(23);
            while (dealt[card])
                if (++card > 23)
                    card = 0;
            talonCards.add(card);
            dealt[card] = true;
        }
        Collections.sort(talonCards);
        // The three table cards go to slots 1, 2 and 0 in that order, as p cycles from 1 and wraps
        // after 2.
        for (int p = 1, i = 0; i < 3; i++) {
            trick[i] = (Integer) talonCards.remove(0);
            cards.get(trick[i]).resetAt(slotX[p], slotY[p], false, p);
            cards.get(trick[i]).setPile(p, 5);
            cards.get(trick[i]).setBlocked(false);
            if (++p > 2)
                p = 0;
        }
        talon[0] = -1;
        talon[1] = -1;
        trumpSuit = 0;
        trumpIndicator.selected = 0;
        // The dealer advances by one and wraps at 2, and the first bidder is the seat after it.
        // Example: dealer 1 becomes 2, so currentPlayer wraps to 0.
        if (++dealer > 2)
            dealer = 0;
        currentPlayer = dealer + 1;
        if (currentPlayer > 2)
            currentPlayer = 0;
        turnPlayer = currentPlayer;
        statusBar.setState(4);
        bidSlider.active = false;
        giveButton.enabled = false;
        dialog.visible = false;
        // -10 marks that no dialog state is pending.
        previousState = -10;
        updateTrickPiles();
        scorePanel.visible = true;
        counterPanel.visible = false;
        // computeMaxBids must run before evaluateHand, because evaluateHand caps bidLimit at
        // maxBid. unplayed must already be refilled, because evaluateHand counts unseen cards from
        // it.
        computeMaxBids();
        evaluateHand(1);
        evaluateHand(2);
        // State -1 waits for a tap, which onTouch turns into the opening bid.
        animationCount = 0;
        state = -1;
        layoutHand();
    }

    /**
     * Turns the three table cards face up. The status message differs depending on whether the
     * player holds the contract.
     */
    public final void beginPlay() {
        state = 1;
        for (int i = 0; i < 3; i++)
            cards.get(trick[i]).flipToFace();
        statusBar.setState(declarer == 0 ? 10 : 4);
    }

    /**
     * Applies a declared give-up: penalties for the seat, points for the other two, then the
     * barrel and 555 settings, and finally either a dialog (computer seat) or a new deal (player).
     */
    public final void giveUp(int player) {
        ArrayList options = (ArrayList) settings;
        int opponent1 = 0, opponent2 = 0;
        // opponent1/opponent2 = the two other players
        switch (player) {
            // For players 1 and 2, opponent2 stays 0.
            case 0:
                opponent1 = 1;
                opponent2 = 2;
                break;
            case 1:
                opponent1 = 2;
                break;
            case 2:
                opponent1 = 1;
                break;
        }
        // Setting 13 adds a single 120 penalty at exactly the third give-up, not at later ones.
        giveUps[player]++;
        if ((Integer) options.get(13) > 0 && giveUps[player] == 3)
            scores[player] -= 120;
        // With setting 11 at 0 the bid is charged. A seat on the barrel is also knocked off and
        // given a strike, and with setting 17 a third strike zeroes the score.
        if ((Integer) options.get(11) == 0) {
            scores[player] -= bids[player];
            if (barrelTurns[player] > 0) {
                barrelTurns[player] = 0;
                barrelStrikes[player]++;
                if ((Integer) options.get(17) > 0 && barrelStrikes[player] == 3)
                    scores[player] = 0;
            }
        }
        // players who just reached the 880-point barrel
        ArrayList hitBarrel = new ArrayList();
        // Setting 12 chooses between paying each other seat half the bid, rounded to 5, and a flat
        // 60. Example: bid 145 gives 72, which rounds to 70. Seats already on the barrel get
        // nothing.
        if ((Integer) options.get(12) == 0) {
            // each other player gets half the bid, rounded to 5
            if (barrelTurns[opponent1] == 0) {
                scores[opponent1] += roundToFive(bids[player] / 2);
                if (scores[opponent1] >= 880) {
                    scores[opponent1] = 880;
                    barrelTurns[opponent1] = 3;
                    hitBarrel.add(opponent1);
                }
            }
            if (barrelTurns[opponent2] == 0) {
                scores[opponent2] += roundToFive(bids[player] / 2);
                if (scores[opponent2] >= 880) {
                    scores[opponent2] = 880;
                    barrelTurns[opponent2] = 3;
                    hitBarrel.add(opponent2);
                }
            }
        } else {
            // alternative mode: gain 60 flat, barrel-lock scores at 880
            if (barrelTurns[opponent1] == 0) {
                scores[opponent1] += 60;
                if (scores[opponent1] >= 880) {
                    scores[opponent1] = 880;
                    barrelTurns[opponent1] = 3;
                    hitBarrel.add(opponent1);
                }
            }
            if (barrelTurns[opponent2] == 0) {
                scores[opponent2] += 60;
                if (scores[opponent2] >= 880) {
                    scores[opponent2] = 880;
                    barrelTurns[opponent2] = 3;
                    hitBarrel.add(opponent2);
                }
            }
        }
        // This loop removes every entry of hitBarrel, so with two arrivals the setting 18 block
        // below finds the list empty.
        if ((Integer) options.get(19) > 0) {
            int count = hitBarrel.size();
            if (count > 1)
                // several players reached the barrel at once: all of them fall off
                for (int i = 0; i < count; i++) {
                    int j = (Integer) hitBarrel.remove(0);
                    scores[j] -= 120;
                    barrelTurns[j] = 0;
                    barrelStrikes[j]++;
                    if ((Integer) options.get(17) > 0 && barrelStrikes[j] == 3)
                        scores[j] = 0;
                }
        }
        // only the most recently entered barrel player survives
        if ((Integer) options.get(18) > 0 && !hitBarrel.isEmpty()) {
            // hitBarrel is filled in opponent1, opponent2 order, so the last entry is the one kept
            // on the barrel; everyone else on the barrel loses 120 and takes a strike.
            int keepBarrel = (Integer) ListUtil.fromEnd(hitBarrel, 1);
            for (int j = 0; j < 3; j++)
                if (j != keepBarrel && barrelTurns[j] > 0) {
                    scores[j] -= 120;
                    barrelTurns[j] = 0;
                    barrelStrikes[j]++;
                    if ((Integer) options.get(17) > 0 && barrelStrikes[j] == 3)
                        scores[j] = 0;
                }
        }
        // 555 reset: exact-score players reset to 0
        if ((Integer) options.get(15) > 0)
            for (int i = 0; i < 3; i++)
                if (scores[i] == 555 || scores[i] == -555)
                    scores[i] = 0;
        // A computer seat's give-up shows the dialog and waits in state 55, with previousState 10.
        // The dealer is advanced here as well as in newDeal, and the restore path for state 55
        // lowers it by one before calling newDeal.
        if (player > 0) {
            state = 55;
            previousState = 10;
            ++dealer;
            dialog.show(activity.getString(R.string.thousand_share_settings), player, false);
            updateTrickPiles();
        } else
            newDeal();
    }

    // Highest bid each player may reach: 120 plus the marriages and aces in hand
    public final void computeMaxBids() {
        // Example: a hand with the queen and king of suit 4 and two aces gives 120 + 100 = 220.
        // The ace count only adds when it reaches four.
        for (int i = 0; i < 3; i++) {
            maxBid[i] = 120;
            int[] marriageValues = { 40, 80, 60, 100 }; // spades, diamonds, clubs, hearts
            int size = hands[i].size();
            int aces = 0;
            // A queen is rank 2 and its king is the next index, so contains(index + 1) finds the
            // marriage. Each marriage is counted once, from its queen.
            for (int j = 0; j < size; j++) {
                // queen held together with the king of the same suit
                if (cards.get((Integer) hands[i].get(j)).rank == 2
                        && hands[i].contains((Integer) hands[i].get(j) + 1))
                    maxBid[i] += marriageValues[cards.get((Integer) hands[i].get(j)).suit - 1];
                if (cards.get((Integer) hands[i].get(j)).rank == 5)
                    aces++;
            }
            // four aces
            if (aces == 4)
                maxBid[i] += 200;
        }
    }

    // Lays out hand[0] as a spread row at the bottom of the screen
    public final void layoutHand() {
        // Centres the row by its full width, (num - 1) spacings plus one card. Example: W 1400,
        // seven cards, cardSpacing 91 and originX 100 give width 646 and startX 700 - 323 = 377.
        int num = hands[0].size();
        if (num > 0) {
            final int startX = screenWidth / 2 - ((num - 1) * cardSpacing + originX) / 2;
            for (int j = 0; j < num; j++) {
                cards.get((Integer) hands[0].get(j)).jumpTo(startX + cardSpacing * j, handRowY, j);
                cards.get((Integer) hands[0].get(j)).setPile(j);
            }
        }
    }

    /**
     * Hands the three table cards to currentPlayer, the declarer. A computer declarer's cards
     * animate to its off-screen point and its hand is then re-evaluated with ten cards. The next
     * step is takeTalon, through state 2.
     */
    public final void collectTrick() {
        state = 2;
        statusBar.setState(4);
        for (int i = 0; i < 3; i++) {
            if (currentPlayer > 0)
                cards.get(trick[i]).animateTo(handX[currentPlayer], handY[currentPlayer], i, 5, i, i + 52);
            hands[currentPlayer].add(trick[i]);
            trick[i] = -1;
        }
        Collections.sort(hands[currentPlayer]);
        if (currentPlayer == 0)
            layoutHand();
        else
            evaluateHand(currentPlayer);
    }

    // Hands the two set-aside cards to the other two players
    public final void exchangeTalon() {
        // Moves the two talon cards into the other seats' hands and then recomputes every bidding
        // figure, because the hands changed. Ends in state 5, which onIdle passes to settleTurn.
        state = 5;
        giveButton.enabled = false;
        statusBar.setState(4);
        int secondReceiver = 0, firstReceiver = 0;
        // talon[0] goes to firstReceiver and talon[1] to secondReceiver, the two players other
        // than the declarer. The switch leaves the other one at 0 where needed.
        switch (currentPlayer) {
            case 0:
                firstReceiver = 1;
                secondReceiver = 2;
                break;
            case 1:
                secondReceiver = 2;
                break;
            case 2:
                firstReceiver = 1;
                break;
        }
        // A receiver of 0 means the player: the card is flipped face up and the row is laid out
        // again instead of being animated off-screen.
        if (firstReceiver > 0) {
            cards.get(talon[0]).animateTo(handX[firstReceiver], handY[firstReceiver], firstReceiver, 5, firstReceiver, 52);
            hands[firstReceiver].add(talon[0]);
            Collections.sort(hands[firstReceiver]);
            talon[0] = -1;
        } else {
            hands[firstReceiver].add(talon[0]);
            cards.get(talon[0]).flipToFace();
            Collections.sort(hands[firstReceiver]);
            talon[0] = -1;
            layoutHand();
        }
        if (secondReceiver > 0) {
            cards.get(talon[1]).animateTo(handX[secondReceiver], handY[secondReceiver], secondReceiver, 5, secondReceiver, 52);
            hands[secondReceiver].add(talon[1]);
            Collections.sort(hands[secondReceiver]);
            talon[1] = -1;
        } else {
            hands[secondReceiver].add(talon[1]);
            cards.get(talon[1]).flipToFace();
            Collections.sort(hands[secondReceiver]);
            talon[1] = -1;
            layoutHand();
        }
        // maxBid must be recomputed before evaluateHand, which caps bidLimit with it.
        // checkBidRules then tests the redeal rules that only apply to eight-card hands.
        computeMaxBids();
        evaluateHand(1);
        evaluateHand(2);
        checkBidRules();
    }

    /**
     * Copies the game arrays into the badges and the score panel so the next drawOverlay shows
     * current values.
     */
    public final void updateTrickPiles() {
        // The panel shares this array rather than a copy, so it must be set again after
        // restoreOrDeal replaces scores.
        scorePanel.scores = scores;
        for (int i = 0; i < 3; i++) {
            playerBadges[i].meldPoints = meldPoints[i];
            playerBadges[i].updateScore(bids[i]);
            playerBadges[i].onBarrel = barrelTurns[i] > 0;
        }
    }

    // Card touched by the human player: talon exchange or playing a card to the trick
    @Override
    public final void onCardTouched(CardSprite card) {
        // Only acts on the player's turn. pileKind 1 is handled as a card in hands[0], with
        // pileIndex its position in that list, and pileKind 5 as a talon slot, with pileIndex the
        // slot number.
        if (turnPlayer == 0) {
            switch (state) {
                case 3:
                    // swapping a hand card <-> talon slot card
                    int loc = card.pileKind;
                    if (loc == 1) {
                        // The card fills the first empty talon slot. With both slots full the tap
                        // is ignored.
                        int free = -1;
                        if (talon[0] == -1)
                            free = 0;
                        else if (talon[1] == -1)
                            free = 1;
                        if (free > -1) {
                            talon[free] = (Integer) hands[0].remove(card.pileIndex);
                            // During the exchange both talon slots are drawn at slot 0's height,
                            // so the chosen cards sit in the player's lower row.
                            cards.get(talon[free]).animateTo(slotX[1 + free], slotY[0], free, 5, free, 52);
                            // The give button is enabled only while both talon slots are filled;
                            // taking a card back disables it.
                            if (talon[0] > -1 && talon[1] > -1)
                                giveButton.enabled = true;
                            Collections.sort(hands[0]);
                            layoutHand();
                        }
                    } else if (loc == 5) {
                        // Tapping a talon card returns it to the hand and frees its slot.
                        int fromSlot = card.pileIndex;
                        hands[0].add(talon[fromSlot]);
                        talon[fromSlot] = -1;
                        Collections.sort(hands[0]);
                        layoutHand();
                        giveButton.enabled = false;
                    }
                    break;
                case 6:
                    // the player plays a card to the current trick
                    if (card.pileKind == 1) {
                        // The card is taken from the hand by its list position. Sorting and
                        // relaying the row keep the positions matching the list for the next tap.
                        trick[0] = (Integer) hands[0].remove(card.pileIndex);
                        cards.get(trick[0]).animateTo(slotX[0], slotY[0], 0, 5, 0, 52);
                        Collections.sort(hands[0]);
                        highlightPlayable(false);
                        layoutHand();
                        // Only the card that leads a trick can declare a marriage or four aces.
                        if (turnPlayer == currentPlayer)
                            declareMeld(turnPlayer, trick[turnPlayer]);
                        if (++turnPlayer > 2)
                            turnPlayer = 0;
                        // State 8 means all three cards are down and onTouch resolves the trick.
                        // State 7 lets onIdle make the next computer move.
                        state = turnPlayer == currentPlayer ? 8 : 7;
                        statusBar.setState(4);
                    }
                    break;
            }
        }
    }

    @Override
    public final void restoreOrDeal(Object settings) {
        // Loads the save file and rebuilds the table from it, or starts a new game when the file
        // is missing, unreadable or records a finished game.
        boolean error = false;
        // Fields are read in exactly the order saveGame writes them. Adding, removing or
        // reordering a field on one side breaks every load that follows.
        try (FileInputStream file = new FileInputStream(new File(activity.getFilesDir(), "thousand_save.dat"));
                ObjectInputStream in = new ObjectInputStream(file)) {
            this.settings = in.readObject();
            hands = (ArrayList[]) in.readObject();
            bids = (int[]) in.readObject();
            meldPoints = (int[]) in.readObject();
            scores = (int[]) in.readObject();
            zeroRoundCount = (int[]) in.readObject();
            zeroStreak = (int[]) in.readObject();
            barrelTurns = (int[]) in.readObject();
            barrelStrikes = (int[]) in.readObject();
            giveUps = (int[]) in.readObject();
            bidLimit = (int[]) in.readObject();
            maxBid = (int[]) in.readObject();
            trick = (int[]) in.readObject();
            talon = (int[]) in.readObject();
            dealer = in.readInt();
            currentPlayer = in.readInt();
            turnPlayer = in.readInt();
            declarer = in.readInt();
            topBid = in.readInt();
            trumpSuit = in.readInt();
            state = in.readInt();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            error = true;
        }
        // Any unreadable or mis-typed save is deleted and startNewGame starts over: counters are
        // reset and a new deal is dealt.
        if (error) {
            // Deleting the bad file keeps the same failure from repeating on the next start.
            new File(activity.getFilesDir(), "thousand_save.dat").delete();
            startNewGame(settings);
        } else if (state == 11) {
            startNewGame(settings);
        } else {
            int xPos, count;
            trumpIndicator.selected = trumpSuit;
            // unplayed is not saved: the cards not yet played to a trick are the ones in the hands,
            // on the table and in the talon slots.
            for (int j = 0; j < 3; j++) {
                unplayed.addAll(hands[j]);
                if ((count = hands[j].size()) > 0)
                    for (int i = 0; i < count; i++) {
                        CardSprite c = cards.get((Integer) hands[j].get(i));
                        // Every hand card is first placed at its seat's point. Seat 0's cards are
                        // placed again in a row below.
                        c.resetAt(handX[j], handY[j], true, i);
                        c.setPile(i, 5);
                        c.setBlocked(false);
                    }
                xPos = trick[j];
                if (xPos > -1) {
                    unplayed.add(xPos);
                    CardSprite c = cards.get(xPos);
                    // The face flag is true from state 1 on, the point at which beginPlay has
                    // turned the table cards face up.
                    c.resetAt(slotX[j], slotY[j], state >= 1, j);
                    c.setPile(j, 5);
                    c.setBlocked(false);
                }
            }
            for (int i = 0; i < 2; i++) {
                int j = talon[i];
                if (j > -1) {
                    unplayed.add(j);
                    // In state 3 the player is mid-exchange, so the talon cards go to the lower
                    // row and the give button is re-enabled only if both slots are full.
                    if (state == 3) {
                        cards.get(j).resetAt(slotX[1 + i], slotY[0], true, i + 52);
                        giveButton.enabled = talon[0] > -1 && talon[1] > -1;
                    } else
                        cards.get(j).resetAt(slotX[1 + i], slotY[1 + i], true, i + 52);

                    cards.get(talon[i]).setPile(i, 5);
                }
            }
            animationCount = 0;
            if ((count = hands[0].size()) > 0) {
                xPos = screenWidth / 2 - ((count - 1) * cardSpacing + originX) / 2;
                for (int i = 0; i < count; i++) {
                    cards.get((Integer) hands[0].get(i)).resetAt(xPos + cardSpacing * i, handRowY, true, i);
                    cards.get((Integer) hands[0].get(i)).setPile(i);
                }
            }
            updateTrickPiles();
            counterPanel.visible = false;
            // Each saved state resumes by calling the step that would have run next. States 8, 9
            // and others wait for the next touch or idle call.
            switch (state) {
                case 0:
                    checkBidRules();
                    if (dialog.visible)
                        return;
                    autoPlay();
                    break;
                case 1:
                    if (currentPlayer == 0)
                        statusBar.setState(10);
                    break;
                case 2:
                    takeTalon();
                    break;
                case 3:
                    if (currentPlayer == 0)
                        statusBar.setState(11);
                    break;
                case 4:
                    exchangeTalon();
                    break;
                case 5:
                    checkBidRules();
                    if (dialog.visible)
                        return;
                    settleTurn();
                    break;
                case 6:
                    highlightPlayable(true);
                    statusBar.setState(0);
                    break;
                case 7:
                    advanceTurn();
                    break;
                // Lowering dealer first makes newDeal's increment land back on the saved dealer
                // value, so the same seat deals again.
                case 55:
                    dialog.visible = false;
                    dealer--;
                    newDeal();
                    return;
                default:
                    break;
            }
        }
    }

    // Moves the game on from the current state
    @Override
    public final void onIdle() {
        // Runs the computer-side step for the states that need no touch: the talon in states 2 and
        // 4, the final bid in state 5, the computer moves in state 7 and deal scoring in state 9.
        switch (state) {
            case 2:
                takeTalon();
                break;
            case 4:
                exchangeTalon();
                break;
            case 5: {
                // Both computer hands are set face up before settleTurn runs.
                for (int i = 1; i < 3; i++) {
                    int count = hands[i].size();
                    for (int j = 0; j < count; j++)
                        cards.get((Integer) hands[i].get(j)).faceUp = true;
                }
                if (dialog.visible)
                    return;
                settleTurn();
                break;
            }
            case 6:
                statusBar.setState(0);
                break;
            case 9: {
                ArrayList options = (ArrayList) settings;
                // players who count the barrel in this deal
                ArrayList hitBarrel = new ArrayList();
                // players who were on the barrel before this deal
                ArrayList onBarrel = new ArrayList();
                // onBarrel is fixed before any scoring, so a seat that reaches the barrel in this
                // loop does not count as already on it.
                for (int i = 0; i < 3; i++)
                    if (barrelTurns[i] > 0)
                        onBarrel.add(i);
                int winner = -1;
                // Each seat falls into one of four cases: declarer on the barrel, other seat on
                // the barrel, declarer off the barrel, or other seat off the barrel.
                for (int i = 0; i < 3; i++) {
                    if (barrelTurns[i] > 0) {
                        if (i == declarer) {
                            if (meldPoints[i] >= bids[i]) {
                                // made the contract while on the barrel
                                if (bids[i] >= 120) {
                                    // A barrel declarer making a bid of at least 120 wins the
                                    // game, and the win is settled after the loop.
                                    scores[i] += bids[i];
                                    winner = i;
                                } else {
                                    // Making a smaller bid only uses up one barrel turn. When the
                                    // turns run out, the seat loses 120 and takes a strike.
                                    barrelTurns[i]--;
                                    if (barrelTurns[i] == 0) {
                                        scores[i] -= 120;
                                        barrelStrikes[i]++;
                                        if ((Integer) options.get(17) > 0 && barrelStrikes[i] == 3)
                                            scores[i] = 0;
                                    }
                                }
                            } else {
                                // failed contract while on barrel
                                scores[i] -= bids[i];
                                barrelTurns[i] = 0;
                                barrelStrikes[i]++;
                                if ((Integer) options.get(17) > 0 && barrelStrikes[i] == 3)
                                    scores[i] = 0;
                            }
                            // Setting 16 chooses the zero-deal rule: 0 charges 120 at the third
                            // zero deal in a row, 1 charges it at the third zero deal overall, and
                            // any other value charges nothing.
                            if (meldPoints[i] == 0) {
                                zeroRoundCount[i]++;
                                zeroStreak[i]++;
                                int mode = (Integer) options.get(16);
                                if (mode != 0) {
                                    if (mode == 1 && zeroRoundCount[i] == 3)
                                        scores[i] -= 120;
                                } else if (zeroStreak[i] == 3)
                                    scores[i] -= 120;
                            } else
                                zeroStreak[i] = 0;
                        } else {
                            // non-declarer on barrel
                            barrelTurns[i]--;
                            if (barrelTurns[i] == 0) {
                                scores[i] -= 120;
                                barrelStrikes[i]++;
                                if ((Integer) options.get(17) > 0 && barrelStrikes[i] == 3)
                                    scores[i] = 0;
                            }
                        }
                    } else if (i == declarer) {
                        // A declarer not on the barrel gains the bid if its points reach it and
                        // loses the bid otherwise. Reaching 880 clamps the score and starts three
                        // barrel turns.
                        if (meldPoints[i] >= bids[i]) {
                            scores[i] += bids[i];
                            if (scores[i] >= 880) {
                                scores[i] = 880;
                                barrelTurns[i] = 3;
                                hitBarrel.add(i);
                            }
                        } else
                            scores[i] -= bids[i];
                        if (meldPoints[i] == 0) {
                            zeroRoundCount[i]++;
                            zeroStreak[i]++;
                            int mode = (Integer) options.get(16);
                            if (mode != 0) {
                                if (mode == 1 && zeroRoundCount[i] == 3)
                                    scores[i] -= 120;
                            } else if (zeroStreak[i] == 3)
                                scores[i] -= 120;
                        } else
                            zeroStreak[i] = 0;
                    } else if (!onBarrel.contains(declarer) || bids[declarer] < 120) {
                        // The other seats score only when the declarer was not on the barrel, or
                        // bid under 120. Their points are rounded to 5. Example: 43 adds 45 and 42
                        // adds 40.
                        scores[i] += roundToFive(meldPoints[i]);
                        if (scores[i] >= 880) {
                            scores[i] = 880;
                            barrelTurns[i] = 3;
                            hitBarrel.add(i);
                        }
                        if (meldPoints[i] == 0) {
                            zeroRoundCount[i]++;
                            zeroStreak[i]++;
                            int mode = (Integer) options.get(16);
                            if (mode != 0) {
                                if (mode == 1 && zeroRoundCount[i] == 3)
                                    scores[i] -= 120;
                            } else if (zeroStreak[i] == 3)
                                scores[i] -= 120;
                        } else
                            zeroStreak[i] = 0;
                    }
                }
                if ((Integer) options.get(19) > 0) {
                    // As in giveUp, this loop empties hitBarrel, so a joint arrival
                    // leaves nothing for the setting 18 block.
                    int count = hitBarrel.size();
                    if (count > 1)
                        for (int i = 0; i < count; i++) {
                            int j = (Integer) hitBarrel.remove(0);
                            scores[j] -= 120;
                            barrelTurns[j] = 0;
                            barrelStrikes[j]++;
                            if ((Integer) options.get(17) > 0 && barrelStrikes[j] == 3)
                                scores[j] = 0;
                        }
                }
                // Setting 18 keeps only the last new barrel seat. Unlike giveUp, the seat that
                // just won is also spared.
                if ((Integer) options.get(18) > 0 && !hitBarrel.isEmpty()) {
                    int j = (Integer) ListUtil.fromEnd(hitBarrel, 1);
                    for (int i = 0; i < 3; i++)
                        if (i != j && i != winner && barrelTurns[i] > 0) {
                            scores[i] -= 120;
                            barrelTurns[i] = 0;
                            barrelStrikes[i]++;
                            if ((Integer) options.get(17) > 0 && barrelStrikes[i] == 3)
                                scores[i] = 0;
                        }
                }
                // Setting 15 zeroes a score of exactly 555 or -555.
                if ((Integer) options.get(15) > 0)
                    for (int i = 0; i < 3; i++)
                        if (scores[i] == 555 || scores[i] == -555)
                            scores[i] = 0;
                if (winner > -1) {
                    state = 11;
                    // Example: winner 1000 and a loser at 400 give diff 600, so the loser ends at
                    // -200 and the winner at 1600.
                    for (int i = 0; i < 3; i++)
                        if (i != winner) {
                            int diff = 1000 - scores[i];
                            scores[i] -= diff;    // each loser drops by its distance to 1000, the winner gains it
                            scores[winner] += diff;
                        }

                    // A computer winner shows a status message and posts a UI update. A player win
                    // is reported with the player's final score.
                    if (winner > 0) {
                        statusBar.setState(6);
                        handler.post(new UiUpdater(this, 4));
                    } else {
                        statusBar.setStateWithScore(7, true, scores[winner]);
                        reportWin(scores[winner]);
                    }
                    updateTrickPiles();
                } else
                    newDeal();
            }
            break;
            case 7:
                advanceTurn();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDropAt(int x, int y) {
    }

    @Override
    public final void onUnblocked() {
    }

    @Override
    public final void startNewGame(Object settings) {
        // This resets the running counters and deals anew; playerBadges are undimmed because nobody
        // is on the barrel.
        super.startNewGame(settings);
        for (int i = 0; i < 3; i++) {
            scores[i] = 0;
            zeroRoundCount[i] = 0;
            zeroStreak[i] = 0;
            barrelTurns[i] = 0;
            barrelStrikes[i] = 0;
            giveUps[i] = 0;
            playerBadges[i].onBarrel = false;
        }
        Random rand = new Random();
        // nextInt(2) gives dealer 0 or 1, and newDeal advances it before use, so the first bidder
        // is seat 2 or seat 0.
        dealer = rand.nextInt(2);
        newDeal();
    }

    @Override
    public final void drawOverlay(Canvas canvas, Paint paint) {
        // The draw order is rebuilt only when marked dirty, sorted by each card's drawOrder, so cards
        // later in the list draw on top.
        if (dirty) {
            drawOrder.clear();
            for (int i = 0; i < 24; i++)
                drawOrder.add(new IntPair(cards.get(i).drawOrder, i));
            Collections.sort(drawOrder, drawOrderComparator);
            dirty = false;
        }
        for (IntPair o : drawOrder)
            cards.get(o.index).draw(canvas, paint);
        for (ScoreBadge o : playerBadges)
            if (o.visible) {
                // Each badge shows the seat's name at one third of its height and meld/bid at two
                // thirds. The barrel bitmap is drawn from the badge's centre when the seat is on
                // the barrel.
                int sx = o.left, sy = o.top;
                Paint p = o.textPaint;
                canvas.drawBitmap(o.background, sx, sy, p);
                int w = o.width, h = o.height;
                if (o.onBarrel)
                    canvas.drawBitmap(o.barrelBitmap, w / 2 + sx, h / 2 + sy, p);
                o.textPainter.drawCentered(o.playerName, canvas, p, w / 2 + sx, h / 3 + sy);
                o.textPainter.drawCentered(o.meldPoints + "/" + o.bidText, canvas, p, w / 2 + sx, h * 2 / 3 + sy);
            }
        if (scorePanel.visible) {
            int sx = scorePanel.x, sy = scorePanel.y;
            Paint p = scorePanel.paint;
            canvas.drawBitmap(scorePanel.background, sx, sy, p);
            int w = scorePanel.width, h = scorePanel.height;
            // The panel is split into three equal columns and col1 to col3 are their centres.
            // Example: width 600 puts them at 100, 300 and 500 from the left edge. Seats are
            // listed 1, 0, 2, matching left, bottom and right on screen.
            int col1 = sx + w / 6, col2 = col1 + w * 2 / 6, col3 = col2 + w * 2 / 6;
            scorePanel.textPainter.drawCentered(ScoreRenderer.playerNames[1], canvas, p, col1, sy + h * 2 / 7);
            scorePanel.textPainter.drawCentered(String.valueOf(scorePanel.scores[1]), canvas, p, col1, sy + h * 5 / 7);
            scorePanel.textPainter.drawCentered(ScoreRenderer.playerNames[0], canvas, p, col2, sy + h * 2 / 7);
            scorePanel.textPainter.drawCentered(String.valueOf(scorePanel.scores[0]), canvas, p, col2, sy + h * 5 / 7);
            scorePanel.textPainter.drawCentered(ScoreRenderer.playerNames[2], canvas, p, col3, sy + h * 2 / 7);
            scorePanel.textPainter.drawCentered(String.valueOf(scorePanel.scores[2]), canvas, p, col3, sy + h * 5 / 7);
        }
        if (counterPanel.visible) {
            int sx = counterPanel.x, sy = counterPanel.y;
            Paint p = counterPanel.paint;
            canvas.drawBitmap(counterPanel.background, sx, sy, p);
            for (int i = 0; i < 3; i++) {
                canvas.drawBitmap(counterPanel.icons[i], counterPanel.iconX[i], counterPanel.iconY[i], p);
                // Columns sit at 3/8, 5/8 and 7/8 of the width. Rows at 1/6, 3/6 and 5/6 of the
                // height show strikes, zero deals and give-ups for the seat given by playerOrder.
                int col = sx + (counterPanel.width * (3 + i * 2)) / 8;
                counterPanel.textPainter.drawCentered(String.valueOf(counterPanel.game.barrelStrikes[counterPanel.playerOrder[i]]), canvas, p, col, sy + counterPanel.height / 6);
                counterPanel.textPainter.drawCentered(String.valueOf(counterPanel.game.zeroRoundCount[counterPanel.playerOrder[i]]), canvas, p, col, sy + counterPanel.height * 3 / 6);
                counterPanel.textPainter.drawCentered(String.valueOf(counterPanel.game.giveUps[counterPanel.playerOrder[i]]), canvas, p, col, sy + (counterPanel.height * 5) / 6);
            }
        }
        if (bidSlider.active) {
            ThousandPanel o = bidSlider;
            Paint p = o.paint;
            // The panel is filled and then outlined in white with the same paint. The style is set
            // back to FILL so the text and buttons drawn after it are not hollow.
            p.setStyle(Paint.Style.FILL);
            p.setColor(o.greenColor);
            canvas.drawRect(o.x, o.y, o.x + o.width, o.y + o.height, p);
            p.setColor(Color.WHITE);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(o.x, o.y, o.x + o.width, o.y + o.height, p);
            p.setStyle(Paint.Style.FILL);
            o.increaseButton.draw(canvas);
            o.textPainter.drawCentered(String.valueOf(o.score), canvas, p, o.x + o.width / 2, o.y + o.height / 4);
            o.decreaseButton.draw(canvas);
            o.playButton.draw(canvas);
            o.passButton.draw(canvas);
        }
        giveButton.draw(canvas);
        {
            SuitBitmaps s = trumpIndicator;
            int trm = s.selected;
            // selected 0 means no trump, and 5 draws suitBitmaps[4].
            if (trm > 0)
                canvas.drawBitmap(s.suitBitmaps[trm - 1], s.left, s.top, paint);
        }
        {
            MessageDialog o = dialog;
            if (o.visible) {
                Paint r = o.paint;
                r.setStyle(Paint.Style.FILL);
                r.setColor(o.color);
                canvas.drawRect(o.x, o.y, o.x + o.width, o.y + o.height, r);
                r.setColor(Color.WHITE);
                r.setStyle(Paint.Style.STROKE);
                canvas.drawRect(o.x, o.y, o.x + o.width, o.y + o.height, r);
                // The text layout draws from its own origin, so the canvas is shifted to the
                // dialog's text position and restored afterwards.
                canvas.save();
                canvas.translate(o.x, o.y + o.textY);
                o.layout.draw(canvas);
                canvas.restore();
                o.cancelButton.draw(canvas);
                o.okButton.draw(canvas);
            }
        }
        statusBar.draw(canvas);
    }

    // Score panel toggle first, then the handling for the current state
    @Override
    public final void onTouch(Triplet touch) {
        // Only action 0 is handled. A touch on the visible score panel always toggles the panels,
        // and a touch anywhere else is routed by the current state.
        if (touch.action == 0) {
            int touchX = touch.x, touchY = touch.y;
            boolean onPanels = false;
            if (scorePanel.visible)
                if (touchX >= scorePanel.x && touchX <= scorePanel.x + scorePanel.width)
                    if (touchY >= scorePanel.y && touchY <= scorePanel.y + scorePanel.height)
                        onPanels = true;
            if (!onPanels) {
                if (touchX >= counterPanel.x && touchX <= counterPanel.x + counterPanel.width)
                    if (touchY >= counterPanel.y && touchY <= counterPanel.y + counterPanel.height)
                        onPanels = true;
                // A touch in counterPanel's area is passed to the slider and then the dialog. The
                // state handling runs only if one of them accepts it; otherwise the panels are
                // toggled. Touches elsewhere go straight to the state handling.
                if (!onPanels || bidSlider.onTouch(touchX, touchY) || dialog.onTouch(touchX, touchY)) {
                    int s = state;
                    // The first tap after a deal checks the redeal rules and then opens the
                    // auction. turnPlayer still equals currentPlayer here, so the badge updated is
                    // the opener's.
                    if (s == -1) {
                        checkBidRules();
                        if (dialog.visible)
                            return;
                        state = 0;
                        topBid = barrelTurns[currentPlayer] > 0 ? 120 : 100;
                        bids[currentPlayer] = topBid;
                        playerBadges[turnPlayer].updateScore(bids[turnPlayer]);
                        if (++turnPlayer > 2)
                            turnPlayer = 0;
                        autoPlay();
                    } else if (s == 0) {
                        bidSlider.onTouch(touchX, touchY);
                    } else if (s == 1) {
                        // Nines have rank 0 and jacks rank 1.
                        int score = 0, nines = 0, jacks = 0;
                        // The three face-up table cards are checked against settings 0 to 4. Any
                        // match opens the dialog and stops the cards from going to the declarer.
                        ArrayList options = (ArrayList) settings;
                        for (int i = 0; i < 3; i++) {
                            score += cards.get(trick[i]).value;
                            if (cards.get(trick[i]).rank == 0)
                                nines++;
                            if (cards.get(trick[i]).rank == 1)
                                jacks++;
                        }
                        // The point threshold is 4 plus the value at index 1, and the dialog text
                        // is chosen by that same value.
                        if ((Integer) options.get(0) > 0
                                && score < 4 + (Integer) options.get(1)) {
                            previousState = state;
                            state = 55;
                            String msg = activity.getString(R.string.inPrikupLessNPointsCheckBox)
                                    + " " + activity.getString((Integer) options.get(1) == 0 ? R.string.inPrikupLess4Points : R.string.inPrikupLess5Points);
                            dialog.show(msg, -1, true);
                        } else if ((Integer) options.get(2) > 0 && nines == 2) {
                            previousState = state;
                            state = 55;
                            dialog.show(activity.getString(R.string.inPrikup2_9), -1, true);
                        } else if ((Integer) options.get(3) > 0 && nines == 3) {
                            previousState = state;
                            state = 55;
                            dialog.show(activity.getString(R.string.inPrikup3_9), -1, true);
                        } else if ((Integer) options.get(4) > 0 && jacks == 3) {
                            previousState = state;
                            state = 55;
                            dialog.show(activity.getString(R.string.inPrikup3_Jacks), -1, true);
                        }
                        if (dialog.visible)
                            return;
                        collectTrick();
                    } else if (s == 3) {
                        dragCard = null;
                        // Every card under the touch is tested, and a later match replaces an
                        // earlier one, so the last hand or talon card hit in list order is the one
                        // taken.
                        for (Iterator localIterator = hands[0].iterator(); localIterator.hasNext(); ) {
                            int j = (Integer) localIterator.next();
                            CardSprite c = cards.get(j);
                            if (touchY >= c.getPosition().y && touchY <= c.getPosition().y + originY)
                                if (touchX >= c.getPosition().x && touchX <= c.getPosition().x + originX)
                                    dragCard = c;
                        }
                        for (int talonCard : talon)
                            if (talonCard >= 0) {
                                CardSprite c = cards.get(talonCard);
                                if (touchY >= c.getPosition().y && touchY <= c.getPosition().y + originY)
                                    if (touchX >= c.getPosition().x && touchX <= c.getPosition().x + originX)
                                        dragCard = c;
                            }
                        if (dragCard != null) {
                            dragCard.touch(touchX, touchY);
                        } else {
                            // A touch that misses every card but hits the give button starts the
                            // exchange.
                            if (giveButton.contains(touchX, touchY))
                                exchangeTalon();
                        }
                    } else if (s == 6) {
                        dragCard = null;
                        for (Iterator localIterator = hands[0].iterator(); localIterator.hasNext(); ) {
                            int j = (Integer) localIterator.next();
                            CardSprite c = cards.get(j);
                            if (touchY >= c.getPosition().y && touchY <= c.getPosition().y + originY)
                                if (touchX >= c.getPosition().x && touchX <= c.getPosition().x + originX)
                                    dragCard = c;
                        }
                        if (dragCard != null)
                            dragCard.touch(touchX, touchY);
                    } else if (s == 8) {
                        // Resolves a finished trick. leading is re-read from currentPlayer on each
                        // pass, so it is always the card winning so far. Example with trumpSuit 4:
                        // cards 8, 11 and 18 make seat 1 win with the higher card of suit 2, then
                        // seat 2 with the trump. Points are 3 + 11 + 0 = 14.
                        int points = 0;
                        for (int i = 0; i < 3; i++) {
                            CardSprite played = cards.get(trick[i]);
                            CardSprite leading = cards.get(trick[currentPlayer]);
                            if ((played.suit == leading.suit
                                    && trick[i] > trick[currentPlayer])
                                    || (played.suit == trumpSuit
                                    && leading.suit != trumpSuit))
                                currentPlayer = i;
                            points += played.value;
                            // Arrays.asList boxes the index, so removal is by value, not by list
                            // position.
                            unplayed.removeAll(Arrays.asList(trick[i]));
                        }
                        // The trick winner leads the next trick.
                        turnPlayer = currentPlayer;
                        for (int i = 0; i < 3; i++) {
                            cards.get(trick[i]).moveTo(handX[currentPlayer], handY[currentPlayer]);
                            trick[i] = -1;
                        }
                        meldPoints[currentPlayer] += points;
                        playerBadges[currentPlayer].meldPoints = meldPoints[currentPlayer];
                        // The deal ends when the player's hand is empty, and onIdle scores it in
                        // state 9.
                        if (hands[0].isEmpty()) {
                            state = 9;
                        } else {
                            if (turnPlayer == 0) {
                                state = 6;
                                highlightPlayable(true);
                            } else
                                state = 7;
                        }
                    } else if (s == 55) {
                        dialog.onTouch(touchX, touchY);
                    } else if (s == 5) {
                        if (!bidSlider.active) {
                            if (dialog.visible)
                                dialog.onTouch(touchX, touchY);
                        } else
                            bidSlider.onTouch(touchX, touchY);
                    }
                    return;
                }
            }
            scorePanel.visible = !scorePanel.visible;
            counterPanel.visible = !counterPanel.visible;
        }
    }

    // Saves the current game
    @Override
    public final void saveGame() {
        // Settings and all per-game arrays are written with ObjectOutputStream. Card sprites and
        // unplayed are not written, and restoreOrDeal rebuilds them from the hands, trick and
        // talon.
        try (ObjectOutputStream oos = new ObjectOutputStream(
                new FileOutputStream(new File(activity.getFilesDir(), "thousand_save.dat")))) {
            // Fields are written in the order restoreOrDeal reads them back; a failed write is only
            // logged.
            oos.writeObject(settings);
            oos.writeObject(hands);
            oos.writeObject(bids);
            oos.writeObject(meldPoints);
            oos.writeObject(scores);
            oos.writeObject(zeroRoundCount);
            oos.writeObject(zeroStreak);
            oos.writeObject(barrelTurns);
            oos.writeObject(barrelStrikes);
            oos.writeObject(giveUps);
            oos.writeObject(bidLimit);
            oos.writeObject(maxBid);
            oos.writeObject(trick);
            oos.writeObject(talon);
            oos.writeInt(dealer);
            oos.writeInt(currentPlayer);
            oos.writeInt(turnPlayer);
            oos.writeInt(declarer);
            oos.writeInt(topBid);
            oos.writeInt(trumpSuit);
            oos.writeInt(state);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    // Computer player plays a card to the trick
    public final void advanceTurn() {
        // Chooses and plays a computer card, then moves turnPlayer on and picks the next state, as
        // onCardTouched does for the player.
        int pick;
        if (turnPlayer == currentPlayer) {
            // When leading, the computer plays the first card of its list. evaluateHand puts its
            // top cards first.
            pick = 0;
        } else {
            // same and trump are collected against the led suit before the loop below can change
            // suit to the winning card's suit.
            int suit = cards.get(trick[currentPlayer]).suit;
            int num = hands[turnPlayer].size();
            ArrayList same = new ArrayList();
            ArrayList trump = new ArrayList();
            boolean hasSameSuit = false, hasTrump = false;
            for (int i = 0; i < num; i++)
                if (cards.get((Integer) hands[turnPlayer].get(i)).suit == suit) {
                    same.add((Integer) hands[turnPlayer].get(i));
                    hasSameSuit = true;
                } else if (cards.get((Integer) hands[turnPlayer].get(i)).suit == trumpSuit) {
                    trump.add((Integer) hands[turnPlayer].get(i));
                    hasTrump = true;
                }
            Collections.sort(same);
            Collections.sort(trump);
            // After this loop, winningCard is the card now winning, and suit is its suit, which is
            // the trump suit if a trump has been played.
            int winningCard = trick[currentPlayer];
            // find the card currently winning the trick
            for (int i = 0; i < 3; i++) {
                if (trick[i] > -1 && (cards.get(trick[i]).suit == suit && trick[i] > winningCard
                        || cards.get(trick[i]).suit == trumpSuit)) {
                    winningCard = trick[i];
                    suit = cards.get(winningCard).suit;
                }
            }
            if (hasSameSuit) {
                int highest = (Integer) ListUtil.fromEnd(same, 1);
                // The highest card of the led suit is played only if no higher card of that suit
                // is unplayed and the trick has not been trumped. Otherwise the lowest card of the
                // suit is played.
                pick = isTopCard(highest) && cards.get(highest).suit == suit ? hands[turnPlayer].indexOf(highest) : hands[turnPlayer].indexOf(same.get(0));
            } else {
                if (hasTrump) {
                    int highestTrump = (Integer) ListUtil.fromEnd(trump, 1);
                    // With no card of the led suit, the computer trumps high if its top trump
                    // cannot be beaten and low otherwise. With neither suit nor trump, it plays
                    // the last card of its list.
                    pick = isTopCard(highestTrump) ? hands[turnPlayer].indexOf(highestTrump) : hands[turnPlayer].indexOf(trump.get(0));
                } else
                    pick = num - 1;
            }
        }
        // indexOf yields -1 only for a card not found in the hand, and the guard keeps the remove
        // in range.
        if (pick < 0)
            pick = 0;
        trick[turnPlayer] = (Integer) hands[turnPlayer].remove(pick);
        cards.get(trick[turnPlayer]).animateTo(slotX[turnPlayer], slotY[turnPlayer], turnPlayer, 5, 1, 52);
        if (turnPlayer == currentPlayer)
            declareMeld(turnPlayer, trick[turnPlayer]);
        if (++turnPlayer > 2)
            turnPlayer = 0;
        // A turn that comes back to the leader completes the trick (state 8). Otherwise it passes
        // to the player (state 6, with the playable cards checked) or to the next computer seat
        // (state 7).
        if (turnPlayer == currentPlayer)
            state = 8;
        else if (turnPlayer == 0) {
            state = 6;
            highlightPlayable(true);
        } else
            state = 7;
    }

    // Bidding: computer players raise by 5 up to their limit, the human player gets the slider
    public final void autoPlay() {
        // Runs computer bids until the auction ends or the player must choose. The player's slider
        // answer is handled outside this method.
        for (boolean goToNext = true; goToNext;) {
            if (turnPlayer != 0) {
                int passed = 0, bidder = -1;
                // A 0 in bids is a pass. bidder ends as the highest seat still in, which is the
                // only one once two have passed.
                for (int i = 0; i < 3; i++)
                    if (bids[i] == 0)
                        passed++;
                    else
                        bidder = i;
                if (passed != 2) {
                    // A computer seat still in raises by 5 while topBid is below its limit, and
                    // passes otherwise. Example: with limit 115 it bids 105, 110 and 115, then
                    // passes when 115 is reached.
                    if (bids[turnPlayer] != 0) {
                        if (topBid < bidLimit[turnPlayer])
                            bids[turnPlayer] = (topBid += 5);
                        else
                            bids[turnPlayer] = 0;
                        playerBadges[turnPlayer].updateScore(bids[turnPlayer]);
                    }
                    if (++turnPlayer > 2)
                        turnPlayer = 0;
                    // The player's turn is skipped once the player has passed.
                    if (turnPlayer == 0 && bids[0] == 0)
                        turnPlayer = 1;
                } else {
                    // The last seat still in becomes the declarer, leads and starts play, and the
                    // three table cards are turned up.
                    currentPlayer = declarer = turnPlayer = bidder;
                    beginPlay();
                    return;
                }
            } else {
                int passed = 0, bidder = -1;
                for (int i = 0; i < 3; i++)
                    if (bids[i] == 0)
                        passed++;
                    else
                        bidder = i;
                if (passed != 2) {
                    // Player 0 gets the slider from 5 above the top bid up to their maxBid, and
                    // the loop stops to wait for input. At or above maxBid they are made to pass.
                    if (topBid < maxBid[0]) {
                        bidSlider.setup(topBid + 5, topBid + 5, maxBid[0], true, false);
                        bidSlider.active = true;
                        goToNext = false;
                        statusBar.setState(9);
                    } else {
                        bids[turnPlayer] = 0;
                        playerBadges[turnPlayer].updateScore(0);
                        turnPlayer = 1;
                    }
                } else {
                    currentPlayer = declarer = turnPlayer = bidder;
                    beginPlay();
                    return;
                }
            }
        }
    }

    // Estimates how high a computer player may bid and orders its hand for play
    public final void evaluateHand(int player) {
        // Guesses what a computer seat can take and sets bidLimit from it, then reorders the hand
        // into play order. unplayed must be current, because unseen is taken from it.
        int size = hands[player].size();
        ArrayList unseen = new ArrayList(unplayed);
        // get returns an Object, so this remove works by value and takes each own card out of
        // unseen.
        for (int i = 0; i < size; i++)
            unseen.remove(hands[player].get(i));
        Collections.sort(hands[player]);
        ArrayList[] bySuit = new ArrayList[4];
        for (int i = 0; i < 4; i++)
            bySuit[i] = new ArrayList();
        // Going from the highest index down fills each suit list in falling rank: ace, 10, king,
        // queen, jack, nine. bySuit[0] to [3] hold suits 4, 2, 3 and 1, whose marriage values are
        // 100, 80, 60 and 40, that is 100 - 20 * position.
        for (int i = size - 1; i >= 0; i--) {
            switch (cards.get((Integer) hands[player].get(i)).suit) {
                case 1:
                    bySuit[3].add(hands[player].get(i));
                    break;
                case 2:
                    bySuit[1].add(hands[player].get(i));
                    break;
                case 3:
                    bySuit[2].add(hands[player].get(i));
                    break;
                case 4:
                    bySuit[0].add(hands[player].get(i));
                    break;
            }
        }
        // cards of the suits the hand can run from the ace down
        ArrayList strong = new ArrayList();
        // king and queen of the first loose marriage
        ArrayList marriage = new ArrayList();
        int bonus = 0, kingsAndQueens = 0;
        for (int suit = 0; suit < 4; suit++) {
            if (!bySuit[suit].isEmpty()) {
                ArrayList run = new ArrayList();
                int count = bySuit[suit].size();
                // run collects the unbroken top sequence from the ace down. In falling order a
                // king followed straight by a queen is a marriage, and only the first one found is
                // kept in marriage. Kings and queens seen before a marriage in that suit count as
                // loose.
                int expected = 5, runLength = 0;
                boolean hasMarriage = false, marriageTaken = false;
                for (int j = 0; j < count; j++) {
                    int rank = cards.get((Integer) bySuit[suit].get(j)).rank;
                    if (rank == expected) {
                        expected--;
                        runLength++;
                        run.add(bySuit[suit].get(j));
                    }
                    if (rank == 3 && j < count - 1
                            && cards.get((Integer) bySuit[suit].get(j + 1)).rank == 2) {
                        if (marriage.isEmpty()) {
                            marriage.add(bySuit[suit].get(j));
                            marriage.add(bySuit[suit].get(j + 1));
                            marriageTaken = true;
                        }
                        hasMarriage = true;
                    }
                    if ((rank == 3 || rank == 2) && !hasMarriage)
                        kingsAndQueens++;
                }
                // A suit counts as strong in full when its top run covers enough of it. Example:
                // A, 10, K gives run 3 with 3 cards, so it is strong. A, K, Q, 9 gives run 1 with
                // 4 cards, so only the ace counts. A marriage inside a fully strong suit is scored
                // as a bonus here and dropped from marriage.
                if (runLength >= 6 - count) {
                    run.clear();
                    run.addAll(bySuit[suit]);
                    if (hasMarriage) {
                        bonus = 100 - suit * 20 + bonus;
                        if (marriageTaken)
                            marriage.clear();
                    }
                }
                strong.addAll(run);
            }
        }
        int missing, points;
        if (!strong.isEmpty()) {
            // For each strong card the lowest card of the same suit held by neither this seat nor
            // anyone seen is counted as taken and removed from unseen, so it is not counted twice.
            // next is carried over between cards of one suit, because strong is grouped by suit.
            int own = 0, expectedTaken = 0, currentSuit = 0, next = 0;
            missing = 0;
            for (Integer index : (ArrayList<Integer>) strong) {
                if (cards.get(index).suit != currentSuit) {
                    currentSuit = cards.get(index).suit;
                    next = (currentSuit - 1) * 6;
                }
                int left = 2;
                while (next < currentSuit * 6 && left > 1) {
                    if (hands[player].contains(next) || !unseen.remove(Integer.valueOf(next)))
                        next++;
                    else {
                        expectedTaken += cards.get(next).value;
                        left--;
                    }
                }
                // left ends at 1 when a card was found and at 2 when none was, and missing adds
                // that up.
                missing += left;
                own += cards.get(index).value;
            }
            points = own + expectedTaken;
        } else {
            points = 0;
            missing = 0;
        }
        // missing is filled with the lowest-valued unseen cards as a guess at what else the seat
        // would collect.
        ArrayList unseenPoints = new ArrayList();
        for (Integer index : (ArrayList<Integer>) unseen)
            unseenPoints.add(cards.get(index).value);
        Collections.sort(unseenPoints);
        int talonGuess = 0;
        while (missing > 0 && !unseenPoints.isEmpty()) {
            talonGuess += (Integer) unseenPoints.remove(0);
            missing--;
        }
        // The loose marriage is added only when the hand also has strong cards.
        if (!marriage.isEmpty() && !strong.isEmpty())
            bonus += new int[] { 40, 80, 60, 100 }[cards.get((Integer) marriage.get(0)).suit - 1];
        if (!strong.isEmpty()) {
            int count = strong.size(), aces = 0;
            for (Integer index : (ArrayList<Integer>) strong)
                if (cards.get(index).value == 11)
                    aces++;
            // With four aces among more than four strong cards, the first non-ace swaps places
            // with the card at the front, so the seat leads it first, and the hand gets the 200
            // bonus.
            if (aces == 4 && count > 4) {
                // move the first non-ace card to the front
                int i = 0;
                while (i < count) {
                    if (cards.get((Integer) strong.get(i)).value == 11) {
                        i++;
                        continue;
                    }
                    int first = (Integer) strong.remove(i);
                    int second = (Integer) strong.remove(0);
                    strong.add(0, first);
                    strong.add(i, second);
                    break;
                }
                bonus += 200;
            }
        }
        // A seven-card hand is bid before the talon, so it gets 15 extra and, with more than two
        // loose kings and queens, a random 40 to 99 more. Example: points 40, talonGuess 6, bonus
        // 80 and no random part give 141, which rounds to 140.
        int estimate = roundToFive(hands[player].size() == 7
                ? points + talonGuess + bonus + 15 + (kingsAndQueens > 2 ? new Random().nextInt(60) + 40 : 0)
                : points + talonGuess + bonus);
        if (estimate > maxBid[player])
            bidLimit[player] = maxBid[player];
        else
            bidLimit[player] = estimate;
        // A limit strictly between 120 and maxBid is lowered by 5. Example: estimate 143 rounds
        // to 145, and with maxBid 160 the limit becomes 140.
        if (bidLimit[player] > 120 && bidLimit[player] < maxBid[player])
            bidLimit[player] -= 5;
        // strong and marriage hold Integer objects, so these removes work by value and leave only
        // the remaining cards to sort by rank.
        if (!strong.isEmpty())
            for (Integer index : (ArrayList<Integer>) strong)
                hands[player].remove(index);
        if (!marriage.isEmpty()) {
            hands[player].remove(marriage.get(0));
            hands[player].remove(marriage.get(1));
        }
        ArrayList[] byRank = new ArrayList[6];
        for (int i = 0; i < 6; i++)
            byRank[i] = new ArrayList();
        if (!hands[player].isEmpty()) {
            int count = hands[player].size();
            for (int i = 0; i < count; i++)
                byRank[cards.get((Integer) hands[player].get(i)).rank].add(hands[player].get(i));
        }
        // play order: strong suits, marriage, then the rest from highest rank down
        hands[player].clear();
        // Play order is: strong cards, the loose marriage, then the rest from aces down to nines.
        // advanceTurn leads from the front and takeTalon discards from the back.
        hands[player].addAll(strong);
        hands[player].addAll(marriage);
        for (int i = 5; i >= 0; i--)
            hands[player].addAll(byRank[i]);
    }

    // Blocks the cards in hand[0] that may not be played to the current trick
    public final void highlightPlayable(boolean check) {
        // Sets the blocked flag on each card in the player's row. While leading, or when check is
        // false, every card is free.
        int num = hands[0].size();
        if (num > 0) {
            if (currentPlayer == 0) {
                for (int i = 0; i < num; i++)
                    cards.get((Integer) hands[0].get(i)).setBlocked(false);
            } else if (check) {
                int suit = cards.get(trick[currentPlayer]).suit;
                boolean hasSuit = false, hasTrump = false;
                for (int i = 0; i < num; i++) {
                    if (cards.get((Integer) hands[0].get(i)).suit == suit)
                        hasSuit = true;
                    if (cards.get((Integer) hands[0].get(i)).suit == trumpSuit)
                        hasTrump = true;
                }
                // The player must follow the led suit if able, otherwise play trump if able,
                // otherwise may play anything.
                if (hasSuit) {
                    for (int i = 0; i < num; i++)
                        cards.get((Integer) hands[0].get(i))
                                .setBlocked(cards.get((Integer) hands[0].get(i)).suit != suit);
                } else if (hasTrump) {
                    for (int i = 0; i < num; i++)
                        cards.get((Integer) hands[0].get(i))
                                .setBlocked(cards.get((Integer) hands[0].get(i)).suit != trumpSuit);
                } else {
                    for (int i = 0; i < num; i++)
                        cards.get((Integer) hands[0].get(i)).setBlocked(false);
                }
            } else {
                for (int i = 0; i < num; i++)
                    cards.get((Integer) hands[0].get(i)).setBlocked(false);
            }
        }
    }

    // Checks every hand against the enabled redeal rules and shows the dialog for the first match
    public final void checkBidRules() {
        // Returns after the first seat that matches, so only one dialog is shown. The third
        // argument of show is true only when that seat is the player.
        ArrayList options = (ArrayList) settings;
        for (int i = 0; i < 3; i++) {
            // Nines have rank 0 and jacks rank 1; points is the hand's point total.
            int size = hands[i].size(), points = 0, nines = 0, jacks = 0;
            for (int j = 0; j < size; j++) {
                points += cards.get((Integer) hands[i].get(j)).value;
                if (cards.get((Integer) hands[i].get(j)).rank == 0)
                    nines++;
                if (cards.get((Integer) hands[i].get(j)).rank == 1)
                    jacks++;
            }
            // The point threshold is 13 plus the value at index 6. The four- and eight-card checks
            // from settings 9 and 10 only apply after the exchange, when hands hold eight cards.
            if ((Integer) options.get(5) > 0
                    && points < 13 + (Integer) options.get(6)) {
                previousState = state;
                state = 55;
                String msg = activity.getString(R.string.inHandsLessNPointsCheckBox)
                        + " " + (activity.getString((Integer) options.get(6) == 0 ?
                        R.string.inHandsLess13Points : (Integer) options.get(6) == 1 ? R.string.inHandsLess14Points : R.string.inHandsLess15Points));
                dialog.show(msg, i, i == 0);
                return;
            } else if ((Integer) options.get(7) > 0 && nines == 3) {
                previousState = state;
                state = 55;
                dialog.show(activity.getString(R.string.inHands3_9), i, i == 0);
                return;
            } else if ((Integer) options.get(8) > 0 && jacks == 4) {
                previousState = state;
                state = 55;
                dialog.show(activity.getString(R.string.inHands4_Jacks), i, i == 0);
                return;
            } else if ((Integer) options.get(9) > 0
                    && nines == 4 && size == 8) {
                previousState = state;
                state = 55;
                dialog.show(activity.getString(R.string.afterGiveInHands4_9), i, i == 0);
                return;
            } else if ((Integer) options.get(10) > 0
                    && jacks == 4 && size == 8) {
                previousState = state;
                state = 55;
                dialog.show(activity.getString(R.string.afterGiveInHands4_Jacks), i, i == 0);
                return;
            }
        }
    }

    // Scores a marriage or the aces when a player who has taken a trick leads a card completing it
    public final void declareMeld(int player, int card) {
        // The led card is already out of hands[player], so the partner or the other aces are
        // looked for among the cards still held.
        int[] marriageValues = { 40, 80, 60, 100 };
        // Melds count only once the seat has points this deal.
        if (meldPoints[player] > 0) {
            // Index card - 1 from a king, or card + 1 from a queen, is the partner card of the
            // same suit, since indices are (suit - 1) * 6 + rank.
            if (cards.get(card).rank == 3 && hands[player].indexOf(card - 1) > -1) {
                // A king led while holding its queen, or a queen led while holding its king, sets
                // that suit as trump and adds its marriage value. Example: leading the king of
                // suit 3 (index 15) while holding the queen (14) adds 60.
                trumpIndicator.selected = trumpSuit = cards.get(card).suit;
                meldPoints[player] += marriageValues[trumpSuit - 1];
                playerBadges[player].meldPoints = meldPoints[player];
            }
            if (cards.get(card).rank == 2 && hands[player].indexOf(card + 1) > -1) {
                trumpIndicator.selected = trumpSuit = cards.get(card).suit;
                meldPoints[player] += marriageValues[trumpSuit - 1];
                playerBadges[player].meldPoints = meldPoints[player];
            }
            if (cards.get(card).rank == 5) {
                int aces = 0;
                // j * 6 + 5 is the ace of suit j + 1. Three aces still held plus the one led make
                // four.
                for (int j = 0; j < 4; j++)
                    if (hands[player].contains(j * 6 + 5))
                        aces++;
                if (aces == 3) {
                    trumpIndicator.selected = trumpSuit = 5;
                    meldPoints[player] += 200;
                    playerBadges[player].meldPoints = meldPoints[player];
                }
            }
        }
    }
}
