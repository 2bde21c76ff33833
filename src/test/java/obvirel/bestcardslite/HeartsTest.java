/*
 * Drives Hearts through GameHost by tapping cards, the pass button and a point off the hand at (5,
 * 5), which moves the game on between stages. Positions are set up by writing hearts_save.dat and
 * hearts.dat into the app's files directory before the activity opens, so the game restores them
 * in place of a fresh deal. The assertions then read HeartsTable fields, such as phase, hands,
 * played cards and scores, and the statistics record. The write order must match what the game
 * reads field for field.
 */
package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import app.cards.BidHistory;
import app.cards.CardSprite;
import app.cards.HeartsTable;

import java.io.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Hearts played by taps on its board (landscape, as the board is laid out). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+land")
public class HeartsTest {
    static HeartsTable t(GameHost h) { return (HeartsTable) h.engine.logic; }

    static GameHost open() { return new GameHost(HeartsActivity.class); }

    static BidHistory stats(GameHost h) { return ((HeartsActivity) h.activity).stats; }

    /**
     * Taps inside a card by adding half of the table's originX and originY to the card's position.
     * The index is boxed because the hand lists are raw.
     */
    static void tapCard(GameHost h, Object index) {
        CardSprite c = t(h).cards.get((Integer) index);
        h.tap(c.posX + t(h).originX / 2, c.posY + t(h).originY / 2);
    }

    /**
     * Taps the pass button at its offset. Both axes are shifted by half of originX.
     */
    static void tapPass(GameHost h) {
        h.tap(t(h).passButton.offsetX + t(h).originX / 2, t(h).passButton.offsetY + t(h).originX / 2);
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText() + ""; }

    /**
     * Booleans and Integers go out as primitives with writeBoolean and writeInt, and everything
     * else goes out with writeObject. Whichever kind an item has decides how the game must read it
     * back.
     */
    static void write(String name, Object... items) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(f))) {
            for (Object i : items) {
                if (i instanceof Boolean) o.writeBoolean((Boolean) i);
                else if (i instanceof Integer) o.writeInt((Integer) i);
                else o.writeObject(i);
            }
        }
    }

    /**
     * Builds the statistics record: cursor holds games played, count holds games won, and moves
     * holds the best scores. The record is written after a list of two false flags, in that order.
     */
    static void writeStats(int played, int won, Integer... best) throws IOException {
        BidHistory h = new BidHistory();
        h.cursor = played;
        h.count = won;
        h.moves.addAll(Arrays.asList(best));
        write("hearts.dat", new ArrayList<>(Arrays.asList(false, false)), h);
    }

    /** A game in progress as saveGame writes hearts_save.dat. */
    static final class Save {
        /**
         * The defaults describe a hand in play: phase 4, passing direction 1, no jack taker (-1),
         * and no card on the table (every played slot is -1).
         */
        boolean sun, jack, queen = true;
        int phase = 4, dir = 1, leader, current, jackTaker = -1;
        int[] played = {-1, -1, -1, -1}, scores = new int[4], taken = new int[4], wins = new int[4];
        final ArrayList[] hands = new ArrayList[4];

        /**
         * Called with no arrays, it leaves all four hands empty. Otherwise it needs four arrays,
         * one per seat, in seat order.
         */
        Save(int[]... cards) {
            for (int i = 0; i < 4; i++) hands[i] = new ArrayList<>(Arrays.stream(cards.length > 0 ? cards[i] : new int[0]).boxed().toList());
        }

        void write() throws IOException {
            // The two rule flags are written twice: once as a list at the head of the file and
            // once as primitive booleans further on. Moving any item shifts every field the game
            // reads after it.
            HeartsTest.write("hearts_save.dat", new ArrayList<>(Arrays.asList(sun, jack)), hands, new ArrayList<Integer>(),
                    sun, jack, false, false, jackTaker, 0, 0, scores, taken, played, wins, phase, leader, current, dir, 0,
                    false, queen);
        }
    }

    /** Plays out a last trick: one heart each, the player leads the ace. */
    static GameHost playLastTrick(Save s, String name) throws IOException {
        // Seat 0 must hold card 51 for the tap below to lead it.
        s.write();
        GameHost host = open();
        tapCard(host, 51);
        host.tap(5, 5);
        // Settles again and again, up to 100 times, until the phase reaches 8. By then the hand's
        // scores that the tests assert have been set.
        for (int i = 0; i < 100 && t(host).phase < 8; i++) host.settle();
        host.screenshot(name);
        return host;
    }

    static Save lastTrick() { return new Save(new int[] {51}, new int[] {50}, new int[] {49}, new int[] {48}); }

    @Test
    public void settingsComeBackOnBackAndTheNextNewGameUsesThem() {
        GameHost host = open();
        host.click(R.id.menu_button);
        host.click(R.id.settings_button);
        var asked = shadowOf(host.activity).getNextStartedActivityForResult();
        Activity settings = Robolectric.buildActivity(HeartsSettingsActivity.class, asked.intent).setup().get();
        settings.findViewById(R.id.shoot_the_sun_checkBox).performClick();
        settings.findViewById(R.id.jack_of_diamonds_checkBox).performClick();
        GameHost.screenshot(settings, "hearts_settings");
        settings.finish();
        shadowOf(host.activity).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // A returned setting does not change the running game's rules.
        assertFalse(t(host).moonRuleEnabled || t(host).jackOfDiamondsRule);
        host.click(R.id.newgame_button);
        // The new deal is what picks the changed rules up.
        assertTrue(t(host).moonRuleEnabled && t(host).jackOfDiamondsRule);
        host.finish();
        host = open();
        host.click(R.id.menu_button);
        host.click(R.id.settings_button);
        // After a restart the settings screen is handed both flags as true, so they were stored.
        assertEquals(Arrays.asList(true, true), shadowOf(host.activity).getNextStartedActivity().getSerializableExtra("settings_intent_data"));
    }

    @Test
    public void newGameDealsThirteenToEachSeatAndCountsAPlayedGame() {
        GameHost host = open();
        int played = stats(host).cursor;
        host.click(R.id.menu_button);
        host.click(R.id.newgame_button);
        host.tap(5, 5);
        HashSet<Object> all = new HashSet<>();
        // A hand of any size other than 13 adds nothing. The total can therefore reach 52 only if
        // all four hands hold 13 cards and no card repeats.
        for (ArrayList hand : t(host).hands) all.addAll(hand.size() == 13 ? hand : List.of());
        assertEquals(52, all.size());
        assertEquals(played + 1, stats(host).cursor);
        host.screenshot("hearts_deal");
    }

    @Test
    public void everyCardIsAsLikelyInEachHand() {
        GameHost host = open();
        // Stopping the loop keeps it from drawing or changing the table while dealCards runs on
        // the test thread.
        host.engine.running = false; // the deals below run alone
        GameHost.sleep(150);
        int[] ace = new int[4];
        for (int n = 0; n < 2000; n++) {
            t(host).dealCards();
            for (int seat = 0; seat < 4; seat++) if (t(host).hands[seat].contains(51)) ace[seat]++;
        }
        // Over 2000 deals each seat should get card 51 about 500 times. The bounds 400 and 600
        // allow for chance.
        for (int count : ace) assertTrue(Arrays.toString(ace), count > 400 && count < 600);
    }

    @Test
    public void passingGoesLeftRightAcrossThenNoneTheReceivedCardsComeIn() throws IOException {
        GameHost host = open();
        HeartsTable t = t(host);
        // Four taps leave only three cards in the pass pile, so the pile holds at most three.
        for (int k = 0; k < 4; k++) tapCard(host, t.hands[0].get(0));
        assertEquals(3, t.passPile.size());
        ArrayList<Object> given = new ArrayList<>(t.passPile);
        host.screenshot("hearts_pass_left");
        tapPass(host);
        // After passing left, phase 2 shows the received cards in passPile, and seat 1 holds the
        // given ones.
        assertEquals(2, t.phase);
        assertTrue(t.hands[1].containsAll(given));
        ArrayList<Object> got = new ArrayList<>(t.passPile);
        host.screenshot("hearts_received");
        host.tap(5, 5);
        assertEquals(13, t.hands[0].size());
        assertTrue(t.hands[0].containsAll(got));
        host.finish();
        int dir = 1;
        // Each saved hand that ended (phase 8) with direction d opens with the next direction: 1
        // gives 3, 3 gives 2, and 2 gives 0. Direction 0 skips passing and starts at phase 4; any
        // other direction starts passing at phase 0, with the status bar showing the direction.
        for (int next : new int[] {3, 2, 0}) {
            Save s = new Save();
            s.phase = 8;
            s.dir = dir;
            s.write();
            host = open();
            t = t(host);
            dir = t.passDirection;
            assertEquals(next, dir);
            assertEquals(dir == 0 ? 4 : 0, t.phase);
            if (dir > 0) {
                assertEquals(dir, t.statusBar.state);
                for (int i = 0; i < 3; i++) tapCard(host, t.hands[0].get(0));
            }
            host.screenshot("hearts_pass_" + dir);
            host.finish();
        }
    }

    @Test
    public void twoOfClubsLeadsIllegalCardsAreBlockedATapCollects() throws IOException {
        // Seat 2 holds card 0, so on opening it has already led that card, as the first assertion
        // checks.
        Save s = new Save(new int[] {3, 5, 8, 11, 12, 20, 21, 23, 24, 25, 38, 43, 49},
                new int[] {6, 7, 10, 17, 22, 26, 27, 39, 44, 45, 46, 47, 48},
                new int[] {0, 1, 2, 4, 9, 18, 28, 29, 30, 31, 35, 42, 50},
                new int[] {13, 14, 15, 16, 19, 32, 33, 34, 36, 37, 40, 41, 51});
        s.phase = 3;
        s.queen = false;
        s.write();
        GameHost host = open();
        HeartsTable t = t(host);
        assertEquals(0, t.playedCards[2]);
        host.screenshot("hearts_first_trick");
        // Each blocked card stays in the hand when tapped, so the hand is still 13.
        for (int card : new int[] {20, 23, 43}) {
            assertTrue(t.cards.get(card).blocked);
            tapCard(host, card);
        }
        assertEquals(13, t.hands[0].size());
        // Card 12 is allowed, and playing it completes the trick (phase 5). The tap off the hand
        // then collects it for seat 0.
        tapCard(host, 12);
        assertEquals(5, t.phase);
        host.tap(5, 5);
        assertEquals(0, t.leaderSeat);
        assertEquals(1, t.trickWins[0]);
        assertEquals(0, t.statusBar.state);
    }

    @Test
    public void handScoresWithMoonSunAndJackOfDiamonds() throws IOException {
        // Seat 0 has taken 22 and won 12 tricks, and winning the last trick adds 4 and one more
        // trick. It ends with 26 points and all 13 tricks, so the others get 26 each and seat 0
        // gets 0.
        Save moon = lastTrick();
        moon.taken = new int[] {22, 0, 0, 0};
        moon.wins = new int[] {12, 0, 0, 0};
        GameHost host = playLastTrick(moon, "hearts_moon");
        assertEquals("[0, 26, 26, 26]", Arrays.toString(t(host).scores));
        host.finish();
        moon.sun = true;
        // With the sun flag on, taking every trick gives the others 52 each.
        host = playLastTrick(moon, "hearts_sun");
        assertEquals("[0, 52, 52, 52]", Arrays.toString(t(host).scores));
        host.finish();
        Save jack = lastTrick();
        jack.taken = new int[] {0, 13, 9, 0};
        jack.jack = true;
        jack.jackTaker = 2;
        // Seat 0 takes the last trick and its 4 points. Seat 2 held the jack and its 9 become -2.
        host = playLastTrick(jack, "hearts_jack");
        assertEquals("[4, 13, -2, 0]", Arrays.toString(t(host).scores));
        host.tap(5, 5);
        assertEquals(0, t(host).phase);
        assertEquals(-2, t(host).seatPanels[2].score);
    }

    @Test
    public void hundredEndsTheGameLowestWinsWinCountsWithItsScore() throws IOException {
        // Played 9, won 5, with five best scores on file.
        writeStats(9, 5, 10, 20, 30, 60, 70);
        Save s = lastTrick();
        s.taken = new int[] {0, 13, 9, 0};
        // Adding the hand to the totals gives 54, 103, 105 and 60. Scores over 100 end the game,
        // and seat 0 has the lowest, so it wins.
        s.scores = new int[] {50, 90, 96, 60};
        GameHost host = playLastTrick(s, "hearts_you_win");
        HeartsTable t = t(host);
        assertEquals(7, t.statusBar.state);
        for (int i = 0; i < 4; i++) assertTrue(t.statusBar.resultY > t.seats[i].y + t.seats[i].height);
        // The win count goes from 5 to 6. The score 54 goes into the sorted best list and 70 drops
        // out, so five scores stay.
        assertEquals("6 [10, 20, 30, 54, 60]", stats(host).count + " " + stats(host).moves);
        host.tap(5, 5);
        assertEquals(9, t.phase);
    }

    @Test
    public void statisticsShowPlayedWonPercentFiveBestScores() throws IOException {
        // The file says 9 played, but opening with no saved game deals and counts one more. That
        // makes 10 played, with 6 won out of 10, or 60%.
        writeStats(9, 6, 10, 20, 30, 54, 60);
        GameHost host = open();
        host.click(R.id.menu_button);
        host.click(R.id.statistic_button);
        Activity screen = Robolectric.buildActivity(HeartsStatisticsActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        GameHost.screenshot(screen, "hearts_statistics");
        assertEquals("Played: 10 Won: 6 Won: 60%", text(screen, R.id.played_text) + " " + text(screen, R.id.won_text1)
                + " " + text(screen, R.id.won_text2));
        assertEquals(screen.getString(R.string.best_scores) + "\n1. 10\n2. 20\n3. 30\n4. 54\n5. 60",
                text(screen, R.id.best_score_textView));
    }

    @Test
    public void leavingAndComingBackRestoresTheSameHand() throws IOException {
        GameHost host = open();
        HeartsTable t = t(host);
        for (int k = 0; k < 3; k++) tapCard(host, t.hands[0].get(0));
        tapPass(host);
        host.tap(5, 5);
        String before = Arrays.toString(t.hands) + Arrays.toString(t.playedCards) + t.leaderSeat;
        int played = stats(host).cursor;
        host.screenshot("hearts_left");
        host.finish();
        assertTrue(new File(host.activity.getFilesDir(), "hearts.png").exists());
        GameHost back = open();
        HeartsTable r = t(back);
        assertEquals(before, Arrays.toString(r.hands) + Arrays.toString(r.playedCards) + r.leaderSeat);
        assertEquals(played, stats(back).cursor);
        back.screenshot("hearts_back");
        back.finish();
        Save s = new Save();
        // The saved scores already include the hand: seat 0 shows 84 with +4 beside it. Seat 3's
        // 60 is lower, so the game is lost and the win count stays 0.
        s.phase = 6; // left while a lost game's last scores count
        s.taken = new int[] {4, 13, 9, 0};
        s.scores = new int[] {84, 103, 105, 60};
        s.write();
        back = open();
        for (int i = 0; i < 50 && t(back).phase < 9; i++) back.settle();
        back.screenshot("hearts_back_game_over");
        assertEquals(6, t(back).statusBar.state); // not the lowest score: lost
        assertEquals("84 +4", t(back).seats[0].scoreText + " " + t(back).seats[0].deltaText);
        assertEquals(0, stats(back).count);
    }

    @Test
    public void leftWhileATrickFliesToItsWinnerTheWinnerLeadsOnReturn() throws IOException {
        // Phase 5, a finished trick with seat 1 leading. Once the trick is collected after the
        // return, the other seats play, and seats 1 and 3 have cards on the table before seat 0's
        // turn.
        Save s = new Save(new int[] {6, 12, 44}, new int[] {0, 1, 7}, new int[] {2, 3, 8}, new int[] {4, 5, 9});
        s.phase = 5;
        s.leader = s.current = 1;
        s.write();
        GameHost host = open();
        host.tap(5, 5);
        assertEquals(4, t(host).phase);
        assertTrue(t(host).playedCards[1] > -1 && t(host).playedCards[3] > -1);
        tapCard(host, 6);
        assertEquals(6, t(host).playedCards[0]);
        host.screenshot("hearts_trick_after_return");
    }

    /** The player's discarded heart breaks hearts, as the computers' do. */
    @Test
    public void aHeartThePlayerDiscardsBreaksHearts() throws IOException {
        // Seat 1 has led card 38. Seat 0 answers with 45, wins the next trick with 12, and then
        // leads, with card 44 now unblocked.
        Save s = new Save(new int[] {6, 12, 44, 45}, new int[] {0, 1, 7}, new int[] {2, 3, 8, 27}, new int[] {4, 5, 9, 28});
        s.played = new int[] {-1, 38, -1, -1};
        s.leader = s.current = 1;
        s.write();
        GameHost host = open();
        tapCard(host, 45);
        host.tap(5, 5);
        tapCard(host, 12);
        host.tap(5, 5);
        assertEquals(0, t(host).leaderSeat);
        host.screenshot("hearts_lead_after_discard");
        assertFalse(t(host).cards.get(44).blocked);
    }
}
