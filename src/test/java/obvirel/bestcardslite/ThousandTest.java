/*
 * Robolectric tests that play Thousand through its real activity, tapping screen points and
 * on-screen buttons and then checking the game's fields. start sets the shared host and g that
 * every helper reads, so each test calls it first and calls host.finish at the end. rig pauses the
 * engine loop, replaces the dealt hands and talon with fixed cards, and rebuilds the computers'
 * bid limits, so that the bidding and the play that follow are repeatable. winBidding, declare and
 * playOut then take player 0 through the game states in order: bidding (0), taking the talon (1),
 * play (6) and a finished trick (8).
 */
package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import app.cards.MenuButton;
import app.cards.ScoreHistory;
import app.cards.ThousandGame;

import java.io.File;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Thousand by use, in landscape as the game lays itself out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class ThousandTest {
    // Card = suit * 6 + rank (9, J, Q, K, 10, A); suits spades, diamonds, clubs, hearts.
    // A computer's hand holds at most two kings or queens outside a marriage, so that
    // evaluateHand adds no random amount and its bid limit is the same every run.
    static final int[] STRONG = {4, 5, 10, 11, 16, 17, 23}, W1 = {0, 1, 7, 8, 9, 14, 18},
            W2 = {2, 3, 6, 12, 13, 15, 19}, HEARTS = {20, 21, 22}, MARRIAGE = {0, 5, 11, 17, 20, 21, 23},
            M1 = {1, 7, 8, 9, 14, 16, 18}, TENS = {4, 10, 22};
    /**
     * Both are replaced on every start call, so a test that finishes and restarts the activity
     * reads the restored game through these same fields.
     */
    GameHost host;
    ThousandGame g;

    /**
     * Builds the activity through GameHost and takes its engine's logic as the game; every other
     * helper reads g, so this must run first.
     */
    void start() {
        host = new GameHost(ThousandActivity.class);
        g = (ThousandGame) host.engine.logic;
    }

    /**
     * The statistics of the activity now running; tests read its index, which start sets to 1 and
     * each new game raises by one.
     */
    ScoreHistory stats() { return ((ThousandActivity) host.activity).statistics; }

    /** Runs r while the game loop waits. */
    void paused(Runnable r) {
        // Stops the engine loop through its running flag and waits 150 ms so the loop is idle
        // before r changes game state, then starts the loop again on a new thread.
        host.engine.running = false;
        GameHost.sleep(150);
        r.run();
        host.engine.running = true;
        new Thread(host.engine).start();
    }

    /** Stacks the deck of a fresh deal (state -1) as newDeal lays it out. */
    void rig(int[] talon, int[]... hands) {
        // Runs inside paused so the loop neither draws nor moves cards while the hands are
        // rewritten.
        paused(() -> {
            for (int p = 0; p < 3; p++) {
                g.hands[p].clear();
                for (int c : hands[p]) {
                    g.hands[p].add(c);
                    // Puts each card at that player's hand coordinates and in pile 0, the same way
                    // as the dealt cards.
                    g.cards.get(c).resetAt(g.handX[p], g.handY[p], true, 0);
                    g.cards.get(c).setPile(0, 5);
                }
                // Talon card p is kept in trick[p] and drawn in slot (p + 1) % 3, so talon[0],
                // talon[1] and talon[2] land in slots 1, 2 and 0.
                int slot = (p + 1) % 3;
                g.cards.get(g.trick[p] = talon[p]).resetAt(g.slotX[slot], g.slotY[slot], false, p);
                g.cards.get(talon[p]).setPile(slot, 5);
            }
            // Bid limits and the computers' hand values are recomputed from the rigged cards;
            // without this the computers would bid on the hands that were dealt first.
            g.computeMaxBids();
            g.evaluateHand(1);
            g.evaluateHand(2);
            g.layoutHand();
        });
        // Gives the restarted loop time to lay out the new hands before the test taps them.
        host.settle();
    }

    /**
     * Taps the centre of a button: a button at x 100 that is 80 wide is tapped at x 140.
     */
    void press(MenuButton b) { host.tap(b.x + b.width / 2, b.y + b.height / 2); }

    /**
     * Taps 8 px right of and 20 px below the card's position, a point inside the card.
     */
    void tapCard(int c) { host.tap(g.cards.get(c).posX + 8, g.cards.get(c).posY + 20); }

    /**
     * Taps mid-screen, three originY units above the hand row, so the tap lands on the board and
     * not on a hand card.
     */
    void tapBoard() { host.tap(g.screenWidth / 2, g.handRowY - 3 * g.originY); }

    /** Starts the bidding and plays on until the computers pass. */
    void winBidding() {
        // The first tap opens the bidding, and play is pressed each time the bid comes back to
        // player 0. The rigged hands must make both computers pass, or the asserts below fail.
        tapBoard();
        while (g.state == 0)
            press(g.bidSlider.playButton);
        assertEquals(1, g.state);
        assertEquals(0, g.declarer);
    }

    /** Player 0 declares, takes the talon, gives away a and b and plays at least min. */
    void declare(int a, int b, int min) {
        winBidding();
        // The second tap takes the talon, so player 0 holds 10 cards and can choose two of them to
        // give away.
        tapBoard();
        tapCard(a);
        tapCard(b);
        press(g.giveButton);
        // Each press raises the bid by one step; with min 0 the bid is left as won.
        while (g.bidSlider.score < min)
            press(g.bidSlider.increaseButton);
        press(g.bidSlider.playButton);
        assertEquals(6, g.state);
    }

    /** Player 0 plays his first playable card, or collects the trick, to the end of the deal. */
    void playOut() {
        // State 8 is a finished trick that waits for a tap, and state 6 is player 0's turn, where
        // the first card that is not blocked is played. The 40-step cap ends the loop even if the
        // deal never leaves those states.
        for (int n = 0; n < 40 && (g.state == 6 || g.state == 8); n++)
            if (g.state == 8)
                tapBoard();
            else
                for (Object c : g.hands[0])
                    if (!g.cards.get((Integer) c).blocked) {
                        tapCard((Integer) c);
                        break;
                    }
    }

    @Test
    public void settingsScreenReturnsItsTwentyOptionsToTheGame() {
        start();
        host.click(R.id.menu_button);
        host.click(R.id.settings_button);
        ShadowActivity.IntentForResult sent = shadowOf(host.activity).getNextStartedActivityForResult();
        Activity set = Robolectric.buildActivity(ThousandSettingsActivity.class, sent.intent).setup().get();
        // The set starts with "" so that fifteen different, non-empty labels on checkBox,
        // checkBox2 … checkBox15 make 16 entries; a duplicate or blank label gives fewer.
        Set<String> labels = new HashSet<>(Arrays.asList(""));
        for (int i = 1; i <= 15; i++)
            labels.add(((CheckBox) set.findViewById(set.getResources().getIdentifier("checkBox" + (i > 1 ? i : ""),
                    "id", set.getPackageName()))).getText().toString());
        assertEquals(16, labels.size());
        CheckBox talonPoints = set.findViewById(R.id.checkBox);
        Spinner points = set.findViewById(R.id.spinner), bolts = set.findViewById(R.id.spinner5);
        // Unchecking the talon-points box disables its points spinner.
        talonPoints.performClick();
        assertFalse(points.isEnabled());
        bolts.setSelection(2);
        GameHost.screenshot(set, "thousand_settings");
        // Defaults re-checks the box, enables the spinner and puts the bolt spinner back at
        // position 1.
        set.findViewById(R.id.thousand_settings_defaults_textview).performClick();
        assertTrue(talonPoints.isChecked() && points.isEnabled());
        assertEquals(1, bolts.getSelectedItemPosition());
        // Unchecked again, so the returned settings are the defaults with the first entry cleared.
        talonPoints.performClick();
        set.finish();
        shadowOf(host.activity).receiveResult(sent.intent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        List<Integer> expected = new ArrayList<>();
        // Expected values: the defaults with the first one replaced by 0.
        for (int v : ThousandActivity.defaultSettings)
            expected.add(expected.isEmpty() ? 0 : v);
        // The engine gets the settings at once, the game gets them on a new game, and a restarted
        // activity reads them back from storage.
        assertEquals(expected, host.engine.settings);
        host.click(R.id.newgame_button);
        assertEquals(expected, g.settings);
        host.finish();
        start();
        assertEquals(expected, host.activity.settings);
        host.finish();
    }

    @Test
    public void newGameDealsCountsAndAsksAboutARedeal() {
        start();
        Set<Object> all = new HashSet<>();
        // Three hands of 7 plus the 3 talon cards make 24 different cards, the whole deck.
        for (int p = 0; p < 3; p++) {
            assertEquals(7, g.hands[p].size());
            all.addAll(g.hands[p]);
            all.add(g.trick[p]);
        }
        assertEquals(24, all.size());
        assertEquals(1, stats().index);
        host.screenshot("thousand_deal");
        host.click(R.id.menu_button);
        host.click(R.id.newgame_button);
        assertEquals(2, stats().index);
        tapBoard();
        // Four nines and three jacks: 6 points, fewer than the default rule's 14.
        int[] poor = {0, 1, 6, 7, 12, 13, 18}, p1 = {2, 3, 4, 5, 8, 9, 10}, p2 = {11, 14, 15, 16, 17, 19, 23};
        int dealer = g.dealer;
        // The poor hand triggers the redeal question; OK keeps the dealer and deals new cards.
        rig(HEARTS, poor, p1, p2);
        tapBoard();
        host.screenshot("thousand_redeal");
        press(g.dialog.okButton);
        assertEquals(dealer, g.dealer);
        assertNotEquals(Arrays.asList(0, 1, 6, 7, 12, 13, 18), g.hands[0]);
        // Rigged again; Cancel keeps the hand, and bidding opens with 100 from the current player.
        rig(HEARTS, poor, p1, p2);
        int opener = g.currentPlayer;
        tapBoard();
        press(g.dialog.cancelButton);
        assertEquals("100", g.playerBadges[opener].bidText);
        assertEquals(0, g.state);
        // Coming back asks again; Cancel goes on bidding.
        host.finish();
        start();
        press(g.dialog.cancelButton);
        assertEquals(0, g.state);
        assertTrue(g.bidSlider.active);
        host.finish();
    }

    @Test
    public void biddingPanelAgainstTheComputersAndTheTalon() {
        start();
        // STRONG goes to player 1, so the computer to player 0's left bids on.
        rig(HEARTS, W1, STRONG, W2);
        tapBoard();
        int bid = g.bidSlider.score;
        // The slider cannot go below the current bid, so decrease leaves it unchanged.
        press(g.bidSlider.decreaseButton);
        assertEquals(bid, g.bidSlider.score);
        press(g.bidSlider.increaseButton);
        press(g.bidSlider.increaseButton);
        host.screenshot("thousand_bidding");
        // Two raises and one decrease leave the slider one step of 5 above the start.
        press(g.bidSlider.decreaseButton);
        assertEquals(bid + 5, g.bidSlider.score);
        press(g.bidSlider.passButton);
        assertEquals(g.playerBadges[0].passText, g.playerBadges[0].bidText);
        // After player 0 passes, player 1 wins the bid and the talon is turned face up.
        assertEquals(1, g.declarer);
        for (int c : g.trick)
            assertTrue(g.cards.get(c).faceUp);
        host.screenshot("thousand_talon");
        tapBoard();
        // The declarer took the talon, gave one card to each and leads (or shares).
        assertEquals(8, g.hands[0].size());
        assertTrue(g.state == 6 || g.state == 55);
        host.finish();
    }

    @Test
    public void declarerGivesACardToEachOpponentThenRaises() {
        start();
        rig(HEARTS, STRONG, W1, W2);
        winBidding();
        tapBoard();
        assertEquals(10, g.hands[0].size());
        // The first card chosen goes to player 1 and the second to player 2. Tapping 21 again
        // unselects it and disables give until 22 is chosen.
        tapCard(20);
        tapCard(21);
        assertTrue(g.giveButton.enabled);
        tapCard(21);
        assertFalse(g.giveButton.enabled);
        tapCard(22);
        host.screenshot("thousand_give");
        press(g.giveButton);
        assertTrue(g.hands[1].contains(20) && g.hands[2].contains(22));
        // After giving, the pass button is labelled share.
        assertEquals(g.activity.getString(R.string.thousand_share), g.bidSlider.passButton.label);
        int bid = g.bids[0];
        press(g.bidSlider.increaseButton);
        press(g.bidSlider.playButton);
        assertEquals(bid + 5, g.bids[0]);
        assertEquals(6, g.state);
        host.finish();
    }

    @Test
    public void playFollowsSuitAndAMarriageOnTheLeadSetsTrumps() {
        start();
        rig(TENS, MARRIAGE, M1, W2);
        // Gives away the two tens from the talon, keeping the queen and king of hearts (20 and
        // 21).
        declare(4, 10, 0);
        // Leads card 0; the tap on the board collects the trick, and player 2 leads the next one.
        tapCard(0);
        tapBoard();
        assertEquals(2, g.currentPlayer);
        int lead = g.cards.get(g.trick[2]).suit, blocked = -1, ace = -1;
        for (Object c : g.hands[0]) {
            app.cards.CardSprite card = g.cards.get((Integer) c);
            // Only cards of the led suit are playable; each other card is blocked.
            assertEquals(card.suit != lead, card.blocked);
            if (card.blocked) blocked = (Integer) c;
            else if (card.rank == 5) ace = (Integer) c;
        }
        host.screenshot("thousand_follow");
        // A blocked card is refused, so trick[0] stays empty.
        tapCard(blocked);
        assertEquals(-1, g.trick[0]);
        tapCard(ace);
        tapBoard();
        int points = g.meldPoints[0];
        // Player 0 leads king 21 while holding queen 20, a marriage: meld points rise by 100, and
        // trump suit 4 is set and shown on the indicator.
        tapCard(21);
        assertEquals(4, g.trumpSuit);
        assertEquals(4, g.trumpIndicator.selected);
        assertEquals(points + 100, g.meldPoints[0]);
        host.screenshot("thousand_marriage");
        tapBoard();
        assertEquals(-1, g.trick[0]);
        host.finish();
    }

    @Test
    public void eachDealIsScoredOnThePanels() {
        start();
        // Sharing: the declarer loses his bid, each opponent gets half of it.
        rig(HEARTS, STRONG, W1, W2);
        winBidding();
        tapBoard();
        tapCard(20);
        tapCard(21);
        press(g.giveButton);
        // Half the bid, rounded down to a multiple of 5: a bid of 125 gives 62, then 60.
        int bid = g.bids[0], half = bid / 2 / 5 * 5;
        press(g.bidSlider.passButton);
        // Sharing gives -bid to the declarer and half to each defender.
        assertEquals(Arrays.asList(-bid, half, half), Arrays.asList(g.scores[0], g.scores[1], g.scores[2]));
        // A made contract scores the bid, the defenders their points rounded to 5.
        rig(TENS, MARRIAGE, M1, W2);
        declare(4, 10, 0);
        int made = g.bids[0];
        playOut();
        assertEquals(-1, g.state);
        // The made contract adds the bid to the earlier -bid.
        assertEquals(made - bid, g.scores[0]);
        assertTrue(g.scores[2] >= half + 5 && g.scores[1] % 5 == 0 && g.scores[2] % 5 == 0);
        host.screenshot("thousand_scored");
        host.tap(g.scorePanel.x + g.scorePanel.width / 2, g.scorePanel.y + 5);
        assertTrue(g.counterPanel.visible);
        host.screenshot("thousand_counters");
        host.finish();
    }

    @Test
    public void aBarrelWinIsCountedAndShownOnTheStatisticsScreen() {
        start();
        rig(new int[] {4, 10, 16}, new int[] {5, 11, 17, 20, 21, 22, 23}, W1, W2);
        // Player 0 stands at 880 with barrel turns set to 3, so a contract of at least 120 can win
        // the game.
        g.scores[0] = 880;
        g.barrelTurns[0] = 3;
        declare(4, 10, 120);
        playOut();
        // Status bar state 7 follows the winning deal; idle lets the statistics be saved.
        assertEquals(7, g.statusBar.state);
        GameHost.idle();
        assertEquals(1, stats().size);
        assertEquals(Arrays.asList(g.scores[0]), stats().entries);
        host.screenshot("thousand_win");
        host.click(R.id.menu_button);
        host.click(R.id.statistic_button);
        Activity st = Robolectric.buildActivity(ThousandStatisticsActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        String shown = "";
        for (int id : new int[] {R.id.played_text, R.id.won_text1, R.id.won_text2, R.id.best_score_textView})
            shown += ((TextView) st.findViewById(id)).getText() + "|";
        // One game played and won, and the final score is the only best score.
        assertEquals("Played: 1|Won: 1|Won: 100%|Best scores:\n1. " + g.scores[0] + "|", shown);
        GameHost.screenshot(st, "thousand_statistics");
        host.finish();
    }

    @Test
    public void leavingAndComingBackRestoresTheSameDeal() {
        start();
        rig(TENS, MARRIAGE, M1, W2);
        declare(4, 10, 0);
        tapCard(0);
        List<Object> hand = new ArrayList<>(g.hands[0]);
        int[] trick = g.trick.clone();
        // Finishing saves both the game and a screen image to the files folder.
        host.finish();
        File dir = host.activity.getFilesDir();
        assertTrue(new File(dir, "thousand_save.dat").exists() && new File(dir, "thousand.png").exists());
        start();
        // The restored game waits at state 8 on player 0's lead. A restore does not count as a new
        // deal, so the index stays at 1.
        assertEquals(8, g.state);
        assertEquals(hand, g.hands[0]);
        assertTrue(Arrays.equals(trick, g.trick));
        assertEquals(1, stats().index);
        host.screenshot("thousand_restored");
        tapBoard();
        assertEquals(2, g.currentPlayer);
        assertEquals(-1, g.trick[0]);
        host.finish();
    }

    @Test
    public void cancelGoesOnAfterTheTalonRuleAndAfterTheExchangeRule() {
        start();
        // Three nines in the talon: fewer than 4 points. Cancel: the declarer takes the talon.
        rig(new int[] {0, 6, 12}, STRONG, new int[] {1, 7, 8, 9, 14, 18, 21}, new int[] {2, 3, 13, 15, 19, 20, 22});
        winBidding();
        tapBoard();
        host.screenshot("thousand_talon_rule");
        press(g.dialog.cancelButton);
        // After Cancel the deal goes on: player 0 takes the talon, state 3.
        assertEquals(3, g.state);
        assertTrue(g.hands[0].containsAll(Arrays.asList(0, 6, 12)));
        host.click(R.id.menu_button);
        host.click(R.id.newgame_button);
        tapBoard();
        // Four jacks in player 0's eight cards after the exchange. Cancel: he orders the game.
        rig(new int[] {4, 10, 23}, new int[] {1, 5, 7, 11, 13, 17, 19}, new int[] {0, 6, 8, 9, 14, 16, 21},
                new int[] {2, 3, 12, 15, 18, 20, 22});
        winBidding();
        tapBoard();
        tapCard(4);
        tapCard(10);
        press(g.giveButton);
        press(g.dialog.cancelButton);
        assertEquals(12, g.statusBar.state);
        press(g.bidSlider.playButton);
        assertEquals(6, g.state);
        host.finish();
    }

    @Test
    public void aComputerDeclarerWhoSharesIsShownAndTheDealGoesOn() {
        start();
        rig(new int[] {9, 14, 19}, STRONG, new int[] {0, 1, 2, 3, 7, 8, 13}, new int[] {6, 12, 15, 18, 20, 21, 22});
        // Player 1 is put on turn, so a computer opens the bidding.
        g.currentPlayer = g.turnPlayer = 1;
        tapBoard();
        press(g.bidSlider.passButton);
        assertEquals(1, g.declarer);
        tapBoard();
        assertEquals(55, g.state);
        assertFalse(g.dialog.cancelButton.enabled);
        // The computer declarer shares a bid of 100: -100 for it and 50 for each opponent. Sharing
        // cannot be cancelled.
        assertEquals(Arrays.asList(50, -100, 50), Arrays.asList(g.scores[0], g.scores[1], g.scores[2]));
        host.screenshot("thousand_computer_shares");
        int dealer = g.dealer;
        press(g.dialog.okButton);
        // OK goes on to a fresh deal (state -1) with the dealer equal to the old value modulo 3.
        assertEquals(-1, g.state);
        assertEquals(dealer % 3, g.dealer);
        host.finish();
    }
}
