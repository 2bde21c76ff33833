/*
 * Robolectric tests that run Spades as a user plays it: GameHost launches the activity, clicks
 * menu buttons and taps screen points worked out from sprite positions, and the tests then read
 * the logic object's fields (hands, bids, phase, tricks, scores, panels) and take screenshots.
 * start() sets host and g, and every helper reads both, so start() or restore() must run first.
 * restore() writes spades_save.dat from the fields hands, broken and dealer before starting, so a
 * test sets those fields before calling it. Phase numbers are only compared with what the game
 * shows: 0 before the cards are opened, 1 bidding, 3 the player to play, 5 a full trick, 8 the
 * score table, 9 the game's end.
 */
package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import app.cards.CardSprite;
import app.cards.ScoreLabel;
import app.cards.SpadesGameView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Spades as a user plays it: the activity, its SurfaceView and the logic, driven through GameHost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class SpadesTest {
    private GameHost host;
    private SpadesGameView g;

    /**
     * Launches a fresh activity and keeps its logic cast to SpadesGameView; calling it again after
     * host.finish() brings the game back from its save file.
     */
    private void start() {
        host = new GameHost(SpadesActivity.class);
        g = (SpadesGameView) host.engine.logic;
    }

    private SpadesActivity activity() { return (SpadesActivity) host.activity; }

    private void newGame() {
        host.click(R.id.menu_button);
        host.click(R.id.newgame_button);
        host.tap(2, 2); // the first tap only hides the menu
    }

    /**
     * Taps 5 px inside the card's left edge and half of g.originY below its top, so the point
     * falls on that card and not on one laid over it.
     */
    private void tapCard(int id) {
        CardSprite c = g.cards.get(id);
        host.tap(c.getPosition().x + 5, c.getPosition().y + g.originY / 2);
    }

    /**
     * Taps a quarter of the way into the button, well inside it; the edge test checks the harder
     * case.
     */
    private void tapBid(int bid) {
        ScoreLabel b = g.bidButtons[bid];
        host.tap(b.x + b.width / 4, b.y + b.height / 4);
    }

    /**
     * Bids go down from the wanted value past every barred button (colorIndex 2, the colour the
     * bid test checks): wanting 3 with 3 barred taps 2.
     */
    private void openAndBid(int want) {
        if (g.phase == 0) host.tap(g.openCardsButton.x + 5, g.openCardsButton.y + 5);
        while (g.bidButtons[want].colorIndex == 2) want--;
        tapBid(want);
    }

    /** One step of play: the first playable card on the player's turn, a tap on a full trick. */
    private void step() {
        // Any other phase belongs to the computers, so settle() lets the game thread act before
        // the next step.
        if (g.phase == 3) {
            for (int id : g.hands[0])
                if (!g.cards.get(id).blocked) { tapCard(id); return; }
        } else if (g.phase == 5) host.tap(2, 2);
        else host.settle();
    }

    private void assertHandOpen() {
        // An opened hand lies at g.bottomY; before the cards are opened it lies elsewhere.
        for (int id : g.hands[0]) assertEquals(g.bottomY, g.cards.get(id).getPosition().y);
    }

    private void assertPlayStarted() { // every seat has bid, and the player is to play
        // -2 marks a seat that has not bid yet and -1 is blind nil, so > -2 accepts blind nil as a
        // bid.
        for (int bid : g.bids) assertTrue(bid > -2);
        assertEquals(3, g.phase);
    }

    private int suit(int id) { return g.cards.get(id).suit; }

    @Test
    public void newGameDealsThirteenToEachAndCountsAPlayedGame() {
        start();
        // Launching counts a game, so the index is 1 and the new game below raises it to 2.
        assertEquals(1, activity().statistics.index);
        host.click(R.id.menu_button);
        host.screenshot("spades_menu");
        host.click(R.id.newgame_button);
        assertEquals(2, activity().statistics.index);
        HashSet<Integer> all = new HashSet<>();
        for (ArrayList<Integer> hand : g.hands) { assertEquals(13, hand.size()); all.addAll(hand); }
        // Thirteen cards a seat and 52 distinct ids show the deck is split with no card lost or
        // repeated.
        assertEquals(52, all.size());
        assertTrue(g.phase == 0 || g.phase == 1);
        host.screenshot("spades_new_game");
    }

    @Test
    public void everyCardIsAsLikelyInEachHand() {
        start();
        host.engine.running = false; // the deals below run alone
        // Gives the engine thread time to notice running is false before this thread starts
        // dealing.
        GameHost.sleep(150);
        int[] ace = new int[4];
        for (int n = 0; n < 2000; n++) {
            g.dealCards();
            // Card 51 should land with each seat about 2000 / 4 = 500 times; 400 to 600 allows for
            // chance.
            for (int a = 0; a < 4; a++) if (g.hands[a].contains(51)) ace[a]++;
        }
        for (int count : ace) assertTrue(Arrays.toString(ace), count > 400 && count < 600);
    }

    @Test
    public void aCardsNextIdIsNoLikelierInTheSameHand() {
        start();
        host.engine.running = false; // the deals below run alone
        GameHost.sleep(150);
        int pairs = 0; // a shuffled deck gives 12 a deal (51 neighbours, 12/51 each), 6000 in 500
        for (int n = 0; n < 500; n++) {
            g.dealCards();
            for (ArrayList<Integer> hand : g.hands) for (int id : hand) if (hand.contains(id + 1)) pairs++;
        }
        assertTrue(String.valueOf(pairs), pairs < 6500);
    }

    @Test
    public void playerBidsOnColouredButtonsOrBlindNil() {
        start();
        for (int i = 0; i < 30 && g.bids[2] == -2; i++) newGame(); // the partner bids first: a bid is barred
        if (g.phase == 0) host.tap(g.openCardsButton.x + 5, g.openCardsButton.y + 5);
        assertEquals(1, g.phase);
        assertHandOpen();
        Bitmap frame = host.screenshot("spades_bid_buttons");
        // A partner with a positive bid bars 13 and leaves 0 open; a partner who bid nil or blind
        // nil bars 0 and leaves 1 open. For example, a partner bid of 4 gives barred 13, allowed
        // 0.
        int barred = g.bids[2] > 0 ? 13 : 0, allowed = g.bids[2] > 0 ? 0 : 1;
        assertEquals(2, g.bidButtons[barred].colorIndex);
        ScoreLabel b = g.bidButtons[barred];
        // The drawn frame must show the barred colour (colors[2]) and the allowed colour
        // (colors[0]), not just the field values.
        assertEquals(b.colors[2], frame.getPixel(b.x + 3, b.y + 3));
        b = g.bidButtons[allowed];
        assertEquals(b.colors[0], frame.getPixel(b.x + 3, b.y + 3));
        // A tap on a barred button records nothing and leaves bidding open.
        tapBid(barred);
        assertEquals(-2, g.bids[0]);
        assertEquals(1, g.phase);
        tapBid(allowed);
        assertEquals(allowed + "/" + allowed, g.bids[0] + "/" + g.playerPanels[0].bid);
        assertFalse(g.bidButtons[allowed].active);
        assertPlayStarted();

        // Blind nil is offered only before the cards are opened, so new games are dealt until one
        // starts there.
        for (int i = 0; i < 30 && g.phase != 0; i++) newGame(); // the blind-nil choice is offered
        host.tap(g.nilButton.x + 5, g.nilButton.y + 5);
        assertEquals(-1, g.bids[0]);
        assertHandOpen();
        assertPlayStarted();
        host.screenshot("spades_blind_nil");
    }

    @Test
    public void aTapOnTheEdgeBetweenTwoBidButtonsTakesOneBid() throws Exception {
        dealer = 3; // the next deal is the player's: the player bids last, and the bid starts the play
        // Empty hands at phase 8 with zero scores; the count of 52 cards below shows that a full
        // deal follows the restore.
        restore(8, new int[4], new int[4], Z, Z);
        if (g.phase == 0) host.tap(g.openCardsButton.x + 5, g.openCardsButton.y + 5);
        ScoreLabel one = g.bidButtons[1];
        // The point lies on the right edge of button 1, where button 2 may begin; the bid must
        // come out as exactly 1.
        host.tap(one.x + one.width, one.y + one.height / 2);
        assertEquals(1, g.bids[0]);
        int cards = 0;
        // A card already played lies on the table, so hands plus table cards must still total 52.
        for (int a = 0; a < 4; a++) cards += g.hands[a].size() + (g.playedCards[a] > -1 ? 1 : 0);
        assertEquals(52, cards);
        assertPlayStarted();
        host.screenshot("spades_edge_bid");
    }

    @Test
    public void computersPlayAndATapCollectsTheTrick() {
        start();
        openAndBid(3);
        for (int i = 0; i < 40 && g.phase != 5; i++) step();
        host.screenshot("spades_trick");
        int[] trick = g.playedCards.clone(), before = g.tricksTaken.clone();
        int win = g.leader;
        // The test works out the winner itself, treating ids 39 and up as trumps: a trump beats a
        // non-trump or a lower trump, and any other card wins only while no trump is winning, if
        // it has the winner's suit and a higher id. For example, led 5, then 9 of the same suit,
        // then 40: 9 takes over from 5 and 40 beats both.
        for (int a = 0; a < 4; a++)
            if (trick[a] >= 39 ? trick[win] < 39 || trick[a] > trick[win] : trick[win] < 39 && suit(trick[a]) == suit(trick[win]) && trick[a] > trick[win])
                win = a;
        // The tap adds the trick to the winner, clears the table and makes the winner lead.
        host.tap(2, 2);
        assertEquals(before[win] + 1, g.tricksTaken[win]);
        assertEquals(-1, g.playedCards[0]);
        assertEquals(win, g.leader);
    }

    @Test
    public void spadesWaitUntilBrokenAndSuitMustBeFollowed() throws Exception {
        // Each seat holds one card from each of three blocks of 13 ids; seat 3 holds the highest
        // of the first block, so it wins the first trick.
        hands = new int[][] {{0, 13, 40}, {1, 14, 41}, {2, 15, 42}, {3, 16, 43}};
        broken = false;
        // Ten tricks are already taken (3+2+3+2), so three cards remain in each hand and spades
        // are not yet broken.
        restore(3, new int[] {3, 3, 3, 3}, new int[] {3, 2, 3, 2}, Z, Z);
        assertTrue(g.cards.get(40).blocked);
        assertFalse(g.cards.get(0).blocked || g.cards.get(13).blocked);
        host.screenshot("spades_blocked_lead");
        tapCard(40); // a spade may not lead yet: nothing happens
        assertEquals(Arrays.asList(0, 13, 40), g.hands[0]);
        tapCard(0);
        host.tap(2, 2); // East takes the diamonds and leads a heart
        assertEquals(16, g.playedCards[3]);
        assertTrue(g.cards.get(40).blocked);
        assertFalse(g.cards.get(13).blocked);
        host.screenshot("spades_blocked_follow");
        tapCard(40); // the heart must be followed
        assertEquals(-1, g.playedCards[0]);
        tapCard(13);
        assertEquals(13, g.playedCards[0]);
        host.tap(2, 2); // East, left with spades only, leads one
        assertEquals(43, g.playedCards[3]);
        // Once East has led a spade, spades are broken and card 40 is playable.
        assertFalse(g.cards.get(40).blocked);
    }

    /**
     * Two zeros, one for each team, used for scores and bags.
     */
    private static final int[] Z = {0, 0};
    private int[][] hands = {{}, {}, {}, {}};
    private boolean broken = true;
    /**
     * The dealer that restore() writes; 1 unless a test changes it.
     */
    private int dealer = 1;

    /** A game saved as saveGame writes it, with these hands: the dealer (West) deals, the player leads. */
    private void restore(int phase, int[] bids, int[] tricks, int[] scores, int[] bags) throws Exception {
        // Finishing a running host writes its own save, so it must happen before the file below is
        // written, or that save would replace the file.
        if (host != null) host.finish();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "spades_save.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            ArrayList<?>[] lists = new ArrayList<?>[4];
            // Boxes each int row into an ArrayList<Integer>, the type the game reads back.
            for (int a = 0; a < 4; a++) lists[a] = new ArrayList<>(Arrays.stream(hands[a]).boxed().toList());
            // Order: hands, bids, tricks, the four table cards (all -1, an empty table), team
            // scores, team bags.
            for (Object o : new Object[] {lists, bids, tricks, new int[] {-1, -1, -1, -1}, scores, bags}) out.writeObject(o);
            // Dealer, two zeros and the phase, then whether spades are broken; this order and the
            // one above must match what the game reads.
            for (int v : new int[] {dealer, 0, 0, phase}) out.writeInt(v);
            out.writeBoolean(broken);
        }
        start();
    }

    @Test
    public void theLastTrickEndsTheHandScoredInTheTableAndPanels() throws Exception {
        hands = new int[][] {{51}, {0}, {13}, {26}};
        // Twelve tricks are taken, so the player's lead of card 51 ends the hand.
        restore(3, new int[] {3, 2, 4, 3}, new int[] {3, 2, 4, 3}, new int[] {100, 200}, Z);
        for (int a = 0; a < 4; a++)
            assertEquals(g.bids[a] + "/" + g.tricksTaken[a], g.playerPanels[a].bid + "/" + g.playerPanels[a].tricks);
        assertEquals("200/100", g.scorePanel.team1Score + "/" + g.scorePanel.team0Score);
        host.screenshot("spades_panels");
        tapCard(51);
        assertEquals(5, g.phase);
        host.tap(2, 2);
        assertEquals(8, g.phase);
        assertTrue(g.scoreTable.visible);
        // Team 0 bid 3+4=7 and took 3+4+1=8 tricks: 70 points plus 1 bag gives 71, and 100+71=171.
        // Team 1 bid 2+3=5 and took 5: 50, so 250.
        assertArrayEquals(new String[] {"100", "70", "0", "1", "71", "171"}, g.scoreTable.cells[1]);
        assertArrayEquals(new String[] {"200", "50", "0", "0", "50", "250"}, g.scoreTable.cells[2]);
        host.screenshot("spades_score_table");
        host.tap(2, 2); // next deal
        assertFalse(g.scoreTable.visible);
        for (ArrayList<Integer> hand : g.hands) assertEquals(13, hand.size());
    }

    @Test
    public void scoringCountsContractNilBlindNilBagsAndTheEnd() throws Exception {
        // Blind nil made (+200), 2 bags over 9 carried (one -100), a failed nil (-100), bags +1 each.
        restore(6, new int[] {-1, 0, 4, 2}, new int[] {0, 1, 6, 6}, new int[] {100, 50}, new int[] {9, 0});
        // Team 0: 100+200 (blind nil) +40+2 (bid 4, took 6) -100 (11 bags pass 10, leaving 1) =
        // 242. Team 1: 50-100 (nil took 1) +20+5 (bid 2, 5 bags) = -25.
        assertEquals("[242, -25][1, 5] -98 -100 8", Arrays.toString(g.scores) + Arrays.toString(g.bags) + " "
                + g.scoreTable.cells[1][3] + " " + g.scoreTable.cells[2][2] + " " + g.phase);
        // Reaching 500 wins and counts the score.
        restore(6, new int[] {2, 3, 3, 3}, new int[] {3, 3, 4, 3}, new int[] {480, 300}, Z);
        assertEquals("9/7", g.phase + "/" + g.statusBanner.state);
        assertEquals("1 [532]", activity().statistics.size + " " + activity().statistics.entries);
        host.screenshot("spades_win");
        // Falling to -200 ends the game lost; a tie at the end deals on.
        restore(6, new int[] {4, 3, 4, 2}, new int[] {2, 5, 1, 5}, new int[] {-150, 0}, Z);
        assertEquals("9/6", g.phase + "/" + g.statusBanner.state);
        // Both teams make their bids exactly, 480+20 and 390+110, so both reach 500; with a tie no
        // game is counted and play deals on.
        restore(6, new int[] {1, 5, 1, 6}, new int[] {1, 5, 1, 6}, new int[] {480, 390}, Z);
        assertEquals(8, g.phase);
        assertEquals(1, activity().statistics.size);
    }

    @Test
    public void statisticsScreenShowsCountsAndScoresKeptInSpadesDat() throws Exception {
        start();
        newGame();
        restore(6, new int[] {2, 3, 3, 3}, new int[] {3, 3, 4, 3}, new int[] {480, 300}, Z);
        host.finish();
        start(); // a finished game deals anew on return
        // Three games are counted: the launch, the new game and the deal on return; one of them
        // was won.
        assertEquals("3 1", activity().statistics.index + " " + activity().statistics.size);
        host.click(R.id.menu_button);
        host.click(R.id.statistic_button);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        SpadesStatisticsActivity stats = Robolectric.buildActivity(SpadesStatisticsActivity.class, intent).setup().get();
        String shown = "";
        for (int id : new int[] {R.id.played_text, R.id.won_text1, R.id.won_text2, R.id.best_score_textView})
            shown += ((TextView) stats.findViewById(id)).getText() + "|";
        // The won share is 1 of 3, shown rounded down to 33%.
        assertEquals("Played: 3|Won: 1|Won: 33%|Best scores:\n1. 532|", shown);
        GameHost.screenshot(stats, "spades_statistics");
    }

    @Test
    public void leavingAndComingBackRestoresTheSameHand() {
        start();
        openAndBid(2);
        step();
        host.screenshot("spades_before_leave");
        String before = state();
        host.finish();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Finishing writes the game and a picture of the screen to the files directory, and
        // start() reads the game back.
        assertTrue(new File(dir, "spades_save.dat").exists());
        assertTrue(new File(dir, "spades.png").exists());
        start();
        assertEquals(before, state());
        // Coming back to a saved hand does not count a new game.
        assertEquals(1, activity().statistics.index);
        assertHandOpen();
        host.screenshot("spades_after_return");
    }

    private String state() {
        // Hands, bids, tricks, table cards, phase, turn, leader and dealer in one string, so two
        // positions compare with a single assertEquals.
        return Arrays.toString(g.hands) + Arrays.toString(g.bids) + Arrays.toString(g.tricksTaken)
                + Arrays.toString(g.playedCards) + g.phase + g.turn + g.leader + g.dealer;
    }
}
