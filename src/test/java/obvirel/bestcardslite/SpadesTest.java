package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.widget.TextView;

import app.cards.CardSprite;
import app.cards.ScoreLabel;
import app.cards.SpadesGameView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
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

    private void start() {
        host = new GameHost(SpadesActivity.class);
        g = (SpadesGameView) host.engine.logic;
    }

    private SpadesActivity activity() {
        return (SpadesActivity) host.activity;
    }

    /** Stops the loop, draws one whole frame into the board and saves the screen. */
    private android.graphics.Bitmap shot(String name) {
        host.engine.running = false;
        GameHost.sleep(150);
        Canvas c = new Canvas(host.board);
        c.drawBitmap(host.engine.background, 0, 0, host.engine.bitmapPaint);
        g.drawOverlay(c, host.engine.overlayPaint);
        host.screenshot(name);
        android.graphics.Bitmap frame = host.board.copy(host.board.getConfig(), false);
        host.engine.running = true;
        new Thread(host.engine).start();
        return frame;
    }

    private void newGame() {
        host.click(R.id.menu_button);
        host.click(R.id.newgame_button);
        host.tap(2, 2); // the first tap only hides the menu
    }

    private void tapCard(int id) {
        CardSprite c = g.cards.get(id);
        host.tap(c.getPosition().x + 5, c.getPosition().y + g.originY / 2);
    }

    private void tapBid(int bid) {
        ScoreLabel b = g.bidButtons[bid];
        host.tap(b.index + b.top / 4, b.left + b.size / 4);
    }

    private void openAndBid(int want) {
        if (g.phase == 0) host.tap(g.openCardsButton.x + 5, g.openCardsButton.y + 5);
        while (g.bidButtons[want].offset == 2) want--;
        tapBid(want);
    }

    /** One step of play: the first playable card on the player's turn, a tap on a full trick. */
    private void step() {
        if (g.phase == 3) {
            for (int id : g.hands[0])
                if (!g.cards.get(id).blocked) { tapCard(id); return; }
        } else if (g.phase == 5) host.tap(2, 2);
        else host.settle();
    }

    private int suit(int id) {
        return g.cards.get(id).frameSize;
    }

    @Test
    public void newGameDealsThirteenToEachAndCountsAPlayedGame() {
        start();
        assertEquals(1, activity().statistics.index);
        newGame();
        assertEquals(2, activity().statistics.index);
        HashSet<Integer> all = new HashSet<>();
        for (ArrayList<Integer> hand : g.hands) { assertEquals(13, hand.size()); all.addAll(hand); }
        assertEquals(52, all.size());
        assertTrue(g.phase == 0 || g.phase == 1);
        shot("spades_new_game");
    }

    @Test
    public void playerBidsOnColouredButtonsOrBlindNil() {
        start();
        for (int i = 0; i < 30 && g.bids[2] == -2; i++) newGame(); // the partner bids first: a bid is barred
        if (g.phase == 0) host.tap(g.openCardsButton.x + 5, g.openCardsButton.y + 5);
        assertEquals(1, g.phase);
        for (int id : g.hands[0]) assertEquals(g.bottomY, g.cards.get(id).getPosition().y);
        android.graphics.Bitmap frame = shot("spades_bid_buttons");
        int barred = g.bids[2] > 0 ? 13 : 0, allowed = g.bids[2] > 0 ? 0 : 1;
        assertEquals(2, g.bidButtons[barred].offset);
        ScoreLabel b = g.bidButtons[barred];
        assertEquals(b.colors[2], frame.getPixel(b.index + 3, b.left + 3));
        b = g.bidButtons[allowed];
        assertEquals(b.colors[0], frame.getPixel(b.index + 3, b.left + 3));
        tapBid(barred);
        assertEquals(-2, g.bids[0]);
        assertEquals(1, g.phase);
        tapBid(allowed);
        assertEquals(allowed, g.bids[0]);
        assertEquals(allowed, g.playerPanels[0].gap);
        assertFalse(g.bidButtons[allowed].active);
        for (int bid : g.bids) assertTrue(bid > -2);
        assertTrue(g.phase == 3 || g.phase == 5);

        for (int i = 0; i < 30 && g.phase != 0; i++) newGame(); // the blind-nil choice is offered
        host.tap(g.nilButton.x + 5, g.nilButton.y + 5);
        assertEquals(-1, g.bids[0]);
        for (int id : g.hands[0]) assertEquals(g.bottomY, g.cards.get(id).getPosition().y);
        for (int bid : g.bids) assertTrue(bid > -2);
        assertTrue(g.phase == 3 || g.phase == 5);
        shot("spades_blind_nil");
    }

    @Test
    public void suitIsFollowedSpadesWaitAndATapCollectsTheTrick() {
        start();
        openAndBid(3);
        boolean triedBlocked = false;
        for (int i = 0; i < 80 && !(triedBlocked && g.phase == 5); i++) {
            if (g.phase == 3 && !triedBlocked) {
                for (int id : new ArrayList<>(g.hands[0])) {
                    if (!g.cards.get(id).blocked) {
                        if (g.leader != 0) {
                            int led = suit(g.playedCards[g.leader]);
                            boolean holds = false;
                            for (int h : g.hands[0]) holds |= suit(h) == led;
                            assertTrue(!holds || suit(id) == led);
                        }
                        continue;
                    }
                    if (g.leader == 0) assertTrue(suit(id) == 4 && !g.spadesBroken);
                    else assertNotEquals(suit(g.playedCards[g.leader]), suit(id));
                    shot("spades_blocked");
                    tapCard(id); // a card the rules bar: nothing happens
                    assertTrue(g.hands[0].contains(id));
                    assertEquals(3, g.phase);
                    triedBlocked = true;
                    break;
                }
            }
            step();
        }
        assertTrue(triedBlocked);
        shot("spades_trick");
        int[] trick = g.playedCards.clone(), before = g.tricksTaken.clone();
        int win = g.leader;
        for (int a = 0; a < 4; a++)
            if (trick[a] >= 39 ? trick[win] < 39 || trick[a] > trick[win] : trick[win] < 39 && suit(trick[a]) == suit(trick[win]) && trick[a] > trick[win])
                win = a;
        host.tap(2, 2);
        assertEquals(before[win] + 1, g.tricksTaken[win]);
        assertEquals(-1, g.playedCards[0]);
        assertEquals(win, g.leader);
    }

    @Test
    public void aPlayedHandIsScoredInTheTableAndPanels() {
        start();
        openAndBid(3);
        for (int i = 0; i < 200 && g.phase != 8 && g.phase != 9; i++) {
            if (g.phase == 3) {
                if (g.hands[0].size() == 7) shot("spades_panels");
                for (int a = 0; a < 4; a++) {
                    assertEquals(g.tricksTaken[a], g.playerPanels[a].frame);
                    assertEquals(Math.max(0, g.bids[a]), g.playerPanels[a].gap);
                }
                assertTrue(g.scorePanel.visible);
            }
            step();
        }
        assertEquals(8, g.phase);
        assertTrue(g.scoreTable.visible);
        for (int t = 0; t < 2; t++) {
            String[] col = g.scoreTable.cells[t + 1];
            assertEquals("0", col[0]);
            assertEquals(Integer.parseInt(col[4]), Integer.parseInt(col[1]) + Integer.parseInt(col[2]) + Integer.parseInt(col[3]));
            assertEquals(String.valueOf(g.scores[t]), col[5]);
        }
        shot("spades_score_table");
        host.tap(2, 2); // next deal
        assertFalse(g.scoreTable.visible);
        for (ArrayList<Integer> hand : g.hands) assertEquals(13, hand.size());
    }

    /** A saved game at the scoring step, as onUpdate writes it. */
    private static void saveAtScoring(int[] bids, int[] tricks, int[] scores, int[] bags) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "spades_save.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            ArrayList<?>[] hands = {new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
            out.writeObject(hands);
            out.writeObject(bids);
            out.writeObject(tricks);
            out.writeObject(new int[] {-1, -1, -1, -1});
            out.writeObject(scores);
            out.writeObject(bags);
            for (int v : new int[] {1, 0, 0, 6}) out.writeInt(v);
            out.writeBoolean(true);
        }
    }

    private void scoreSaved(int[] bids, int[] tricks, int[] scores, int[] bags) throws Exception {
        if (host != null) host.finish();
        saveAtScoring(bids, tricks, scores, bags);
        start();
    }

    @Test
    public void scoringCountsContractNilBlindNilBagsAndTheEnd() throws Exception {
        // Blind nil made (+200), 2 bags over 9 carried (one -100), a failed nil (-100), bags +1 each.
        scoreSaved(new int[] {-1, 0, 4, 2}, new int[] {0, 1, 6, 6}, new int[] {100, 50}, new int[] {9, 0});
        assertArrayEquals(new int[] {242, -25}, g.scores);
        assertArrayEquals(new int[] {1, 5}, g.bags);
        assertEquals("-98", g.scoreTable.cells[1][3]);
        assertEquals("-100", g.scoreTable.cells[2][2]);
        assertEquals(8, g.phase);
        // Reaching 500 wins and counts the score.
        scoreSaved(new int[] {2, 3, 3, 3}, new int[] {3, 3, 4, 3}, new int[] {480, 300}, new int[] {0, 0});
        assertEquals(9, g.phase);
        assertEquals(7, g.statusBanner.state);
        assertEquals(1, activity().statistics.size);
        assertEquals(532, activity().statistics.entries.get(0));
        shot("spades_win");
        // Falling to -200 ends the game lost; a tie at the end deals on.
        scoreSaved(new int[] {4, 3, 4, 2}, new int[] {2, 5, 1, 5}, new int[] {-150, 0}, new int[] {0, 0});
        assertEquals(9, g.phase);
        assertEquals(6, g.statusBanner.state);
        scoreSaved(new int[] {1, 5, 1, 6}, new int[] {1, 5, 1, 6}, new int[] {480, 390}, new int[] {0, 0});
        assertEquals(8, g.phase);
        assertEquals(1, activity().statistics.size);
    }

    @Test
    public void statisticsScreenShowsCountsAndScoresKeptInSpadesDat() throws Exception {
        start();
        newGame();
        host.finish();
        saveAtScoring(new int[] {2, 3, 3, 3}, new int[] {3, 3, 4, 3}, new int[] {480, 300}, new int[] {0, 0});
        start();
        host.finish();
        start(); // a finished game deals anew on return
        assertEquals(3, activity().statistics.index);
        assertEquals(1, activity().statistics.size);
        host.click(R.id.menu_button);
        host.click(R.id.statistic_button);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        SpadesStatisticsActivity stats = Robolectric.buildActivity(SpadesStatisticsActivity.class, intent).setup().get();
        assertEquals("Played: 3", ((TextView) stats.findViewById(R.id.played_text)).getText().toString());
        assertEquals("Won: 1", ((TextView) stats.findViewById(R.id.won_text1)).getText().toString());
        assertEquals("Won: 33%", ((TextView) stats.findViewById(R.id.won_text2)).getText().toString());
        assertTrue(((TextView) stats.findViewById(R.id.best_score_textView)).getText().toString().endsWith("\n1. 532"));
        GameHost.screenshot(stats, "spades_statistics");
    }

    @Test
    public void leavingAndComingBackRestoresTheSameHand() {
        start();
        openAndBid(2);
        step();
        shot("spades_before_leave");
        String before = state();
        host.finish();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(dir, "spades_save.dat").exists());
        assertTrue(new File(dir, "spades.png").exists());
        start();
        assertEquals(before, state());
        assertEquals(1, activity().statistics.index);
        for (int id : g.hands[0]) assertEquals(g.bottomY, g.cards.get(id).getPosition().y);
        shot("spades_after_return");
    }

    private String state() {
        return java.util.Arrays.toString(g.hands) + java.util.Arrays.toString(g.bids) + java.util.Arrays.toString(g.tricksTaken)
                + java.util.Arrays.toString(g.playedCards) + g.phase + g.turn + g.leader + g.dealer;
    }
}
