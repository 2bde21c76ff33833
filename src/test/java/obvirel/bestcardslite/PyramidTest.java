/*
 * Robolectric tests that drive PyramidActivity through GameHost: dealing under the six and seven
 * settings, turning the stock, removing pairs that total 13 and kings alone, undo and retry, the
 * clock and bonus, winning and losing, statistics, and saving on exit. Some tests play whatever
 * deal they get, using free and turnUntilPair to find a legal pair; others write pyramid_save.dat
 * with save before creating the host, so the game resumes a fixed endgame. Every clock second
 * costs a point and every third a bonus point, so score checks add back the elapsed ticks and
 * allow a tolerance of one. All waiting goes through idle, which polls the engine's events and
 * animation count.
 */
package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;
import app.cards.CardSprite;
import app.cards.MoveRecord2;
import app.cards.PyramidGame;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PyramidTest {
    static PyramidGame game(GameHost h) { return (PyramidGame) h.engine.logic; }
    static CardSprite card(GameHost h, int c) { return (CardSprite) game(h).cards.get(c); }
    /** The clock's seconds: each one also takes a point from the score (and every third one from the bonus). */
    static int ticks(GameHost h) { return (int) game(h).time.lastTick; }

    /** On a loaded machine animations can outlast GameHost.settle. */
    static void idle(GameHost h) {
        // The 30 s cap ends the wait even if an animation never finishes.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (!h.engine.events.isEmpty() || game(h).animationCount > 0)) GameHost.sleep(20);
        GameHost.idle();
    }
    /** A tap more than 250 ms after the last (a quicker one is a double tap). */
    static void tap(GameHost h, int x, int y) { GameHost.sleep(300); h.tap(x, y); idle(h); }
    /**
     * Touches 10 px inside the card's corner.
     */
    static void tapCard(GameHost h, int c) { tap(h, card(h, c).posX + 10, card(h, c).posY + 10); }
    static void turn(GameHost h) { tap(h, game(h).stockSlot.offsetX + 5, game(h).stockSlot.offsetY + 5); }
    static void click(GameHost h, int id) { h.click(id); idle(h); }

    /** Uncovered pyramid cards, the waste card, the top of the fan. */
    static List<Integer> free(PyramidGame g) {
        List<Integer> out = new ArrayList<>();
        // Rows from the limit on count as free outright: 5 when the setting is 0, otherwise 6.
        int limit = ((Integer) g.settings) == 0 ? 5 : 6;
        for (int r = 0; r < 7; r++)
            for (int i = 0; i < g.pyramidRows[r].size(); i++) {
                int c = (Integer) g.pyramidRows[r].get(i);
                // A negative entry is a removed card; a card lower than the limit is free when
                // both cards below it, at i and i + 1 in the next row, are gone, e.g. with setting
                // 1 a row-5 card at i = 2 is free once row 6 holds negatives at 2 and 3.
                if (c >= 0 && (r >= limit || (Integer) g.pyramidRows[r + 1].get(i) < 0 && (Integer) g.pyramidRows[r + 1].get(i + 1) < 0)) out.add(c);
            }
        if (g.wasteTop >= 0) out.add(g.wasteTop);
        if (!g.fannedCards.isEmpty()) out.add((Integer) g.fannedCards.lastElement());
        return out;
    }

    /**
     * Turns the stock one card at a time until two distinct free cards total 13, returning the
     * first such pair; it fails the test once the stock runs out.
     */
    static int[] turnUntilPair(GameHost h) {
        while (!game(h).stock.isEmpty()) {
            for (int x : free(game(h))) for (int y : free(game(h)))
                if (x != y && card(h, x).value + card(h, y).value == 13) return new int[]{x, y};
            turn(h);
        }
        throw new AssertionError("no pair in this deal");
    }

    static List<Object> position(PyramidGame g) {
        List<Object> out = new ArrayList<>();
        // Each row and stack is copied, so later moves do not change the snapshot.
        for (ArrayList r : g.pyramidRows) out.add(new ArrayList(r));
        out.addAll(Arrays.asList(new ArrayList<>(g.stock), g.wasteTop, new ArrayList<>(g.fannedCards), new ArrayList<>(g.removedCards)));
        return out;
    }

    /** Writes pyramid_save.dat as saveGame does: only the last rows (row5 null: emptied) and the stock left; score 500, bonus 90. */
    static void save(int setting, int[] row5, int[] row6, int... stock) throws Exception {
        // Rows other than 5 and 6 are filled with r + 1 negatives; a null row 5 becomes six
        // negatives, i.e. emptied.
        ArrayList[] rows = new ArrayList[7];
        for (int r = 0; r < 7; r++) {
            int[] given = r == 6 ? row6 : r == 5 ? row5 : null;
            rows[r] = new ArrayList();
            for (int i = 0; i < (given == null ? r + 1 : given.length); i++) rows[r].add(given == null ? -1 : given[i]);
        }
        Stack st = new Stack(), removed = new Stack();
        for (int c : stock) st.push(c);
        // Every card not in rows 5 or 6 or the stock counts as removed, e.g. row 6 of 12, 4, 7 and
        // a stock of 0 leave 48 removed.
        for (int c = 0; c < 52; c++) if (!rows[5].contains(c) && !rows[6].contains(c) && !st.contains(c)) removed.push(c);
        File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "pyramid_save.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            // The -1 after the stock and the empty stack that follows give no waste card and an
            // empty fan.
            out.writeObject(setting); out.writeObject(rows); out.writeObject(st); out.writeInt(-1);
            out.writeObject(new Stack()); out.writeObject(removed); out.writeLong(30);
            out.writeInt(500); out.writeInt(90); out.writeInt(27);
        }
    }

    @Test
    public void settingsChoiceReturnsOnBackAndTheNextNewGameDealsWithItAndCountsIt() {
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidActivity a = (PyramidActivity) h.activity;
        click(h, R.id.menu_button);
        click(h, R.id.settings_button);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        PyramidSettingsActivity settings = Robolectric.buildActivity(PyramidSettingsActivity.class, req.intent).setup().get();
        assertEquals(R.id.six_radioButton, ((RadioGroup) settings.findViewById(R.id.modes_radioGroup)).getCheckedRadioButtonId());
        settings.findViewById(R.id.seven_radioButton).performClick();
        GameHost.screenshot(settings, "pyramid_settings");
        settings.finish(); // Back
        shadowOf(a).receiveResult(req.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // The setting takes effect only with the next deal: the current row 6 is still six long.
        assertEquals(6, game(h).pyramidRows[6].size());
        click(h, R.id.newgame_button);
        PyramidGame g = game(h);
        // 28 pyramid cards and 24 in the stock must be 52 different ids.
        Set<Object> all = new HashSet<>(g.stock);
        for (int r = 0; r < 7; r++) {
            assertEquals(r + 1, g.pyramidRows[r].size());
            all.addAll(g.pyramidRows[r]);
        }
        assertEquals(24, g.stock.size());
        assertEquals(52, all.size());
        // scores counts games played per setting: the first launch counted one under six, the new
        // game one under seven.
        assertEquals(1, a.statistics.scores[1]);
        assertEquals(1, a.statistics.scores[0]);
        h.screenshot("pyramid_seven");
    }

    @Test
    public void tappingTheStockTurnsACardAndTheOldOneGoesToTheFan() {
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        int first = (Integer) g.stock.peek();
        turn(h);
        assertEquals(first, g.wasteTop);
        assertTrue(card(h, first).faceUp);
        int second = (Integer) g.stock.peek();
        turn(h);
        assertEquals(second, g.wasteTop);
        assertEquals(Arrays.asList(first), new ArrayList<>(g.fannedCards));
        // The second turn moves the old waste card to the fan, at fanX.
        assertEquals(g.fanX, card(h, first).posX);
        h.screenshot("pyramid_stock");
    }

    @Test
    public void pairsLeaveByTapAndByDragAndAWrongPairStays() {
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        int[] p = turnUntilPair(h);
        // Read before the pair goes: its score gain should match this bonus, within 3 for bonus
        // lost to the clock during the taps.
        int bonus = g.bonusCounter.score;
        tapCard(h, p[0]);
        assertTrue(card(h, p[0]).selected);
        tapCard(h, p[1]);
        assertTrue(g.removedCards.containsAll(Arrays.asList(p[0], p[1])));
        int delta = ((MoveRecord2) g.moveHistory.peek()).scoreDelta;
        assertEquals(bonus, delta, 3);
        p = turnUntilPair(h);
        CardSprite a = card(h, p[0]), b = card(h, p[1]);
        GameHost.sleep(300);
        h.drag(a.posX + 10, a.posY + 10, b.posX + g.cardInset + 10, b.posY + g.cardInset + 10); // onto the very spot it moves to
        idle(h);
        assertTrue(g.removedCards.containsAll(Arrays.asList(p[0], p[1])));
        h.screenshot("pyramid_pairs");
        int x = -1, y = -1; // the mistake: two free cards, no king, that do not make 13
        for (int u : free(g)) for (int v : free(g))
            if (u != v && card(h, u).value + card(h, v).value != 13 && card(h, u).value < 13 && card(h, v).value < 13) { x = u; y = v; }
        int removed = g.removedCards.size();
        tapCard(h, x);
        tapCard(h, y);
        assertEquals(removed, g.removedCards.size());
        assertFalse(g.cardSelected || card(h, x).selected || card(h, y).selected);
    }

    @Test
    public void theClockShowsMinutesAndSecondsAndTheBonusFalls() {
        GameHost h = new GameHost(PyramidActivity.class);
        long tick = game(h).time.lastTick;
        int bonus = game(h).bonusCounter.score;
        GameHost.sleep(3500);
        GameHost.idle();
        String shown = ((TextView) h.activity.findViewById(R.id.timeShower)).getText().toString();
        long t = game(h).time.lastTick;
        assertTrue(shown, shown.matches("\\d\\d:\\d\\d"));
        // Converts "mm:ss" to seconds, e.g. "00:04" gives 4.
        long s = Long.parseLong(shown.substring(0, 2)) * 60 + Long.parseLong(shown.substring(3));
        // At least 3 s must have passed since the start, and the display may lag lastTick by at
        // most one second.
        assertTrue(s >= tick + 3 && s >= t - 1 && s <= t);
        assertTrue(game(h).bonusCounter.score < bonus);
        h.screenshot("pyramid_clock");
    }

    @Test
    public void undoTakesBackAStepForAHundredAndRetryDealsTheSameAgain() {
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        // Snapshot of the deal, compared after Retry.
        List<Object> dealt = position(g);
        int top = (Integer) g.stock.peek();
        turn(h);
        int before = g.scoreCounter.score, t0 = ticks(h);
        click(h, R.id.undo_button);
        assertEquals(top, (int) (Integer) g.stock.peek());
        // Adding back the ticks isolates the undo cost, e.g. before 0, two ticks pass and score
        // -102 gives -100.
        assertEquals(before - 100, g.scoreCounter.score + ticks(h) - t0, 1);
        int[] p = turnUntilPair(h);
        tapCard(h, p[0]);
        tapCard(h, p[1]);
        int delta = ((MoveRecord2) g.moveHistory.peek()).scoreDelta;
        before = g.scoreCounter.score;
        t0 = ticks(h);
        click(h, R.id.undo_button);
        assertTrue(free(g).containsAll(Arrays.asList(p[0], p[1])));
        // Undoing a pair takes back its gain as well as the 100-point undo cost.
        assertEquals(before - delta - 100, g.scoreCounter.score + ticks(h) - t0, 1);
        h.screenshot("pyramid_undo");
        click(h, R.id.menu_button);
        click(h, R.id.retry_button);
        assertEquals(dealt, position(g));
        assertEquals(0, g.scoreCounter.score);
        // Retry counts as a second game played under six.
        assertEquals(2, ((PyramidActivity) h.activity).statistics.scores[0]);
    }

    @Test
    public void aKingLeavesAloneAnEmptiedRowAddsFiftyAStuckGameIsLostAndClearingAll52Wins() throws Exception {
        // Setting 0, a king (12) with 4 and 7 left in row 6, and one stock card.
        save(0, null, new int[]{12, 4, 7, -1, -1, -1}, 0);
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        int bonus = g.bonusCounter.score;
        tapCard(h, 12);
        int king = ((MoveRecord2) g.moveHistory.peek()).scoreDelta;
        // A king removed alone gains about twice the bonus; 6 covers the clock's drift.
        assertEquals(2 * bonus, king, 6);
        tapCard(h, 4);
        tapCard(h, 7);
        // Removing 4 and 7 empties the row, which adds 50 to the bonus.
        assertEquals(50, ((MoveRecord2) g.moveHistory.peek()).bonusDelta);
        assertTrue(g.bonusCounter.score >= bonus + 40);
        h.screenshot("pyramid_king_row");
        assertFalse(g.gameOver);
        turn(h); // the last stock card, an ace, has no partner
        assertTrue(g.gameOver);
        // The game reports state 6 here, after the loss, and 7 after the win below.
        assertEquals(6, g.statusBar.state);
        tapCard(h, 0);
        assertFalse(g.cardSelected);
        h.screenshot("pyramid_lost");
        h.finish();

        // Setting 1 with only 4 and 7 left and no stock: the pair clears all 52 cards.
        save(1, null, new int[]{4, 7, -1, -1, -1, -1, -1});
        h = new GameHost(PyramidActivity.class);
        g = game(h);
        tapCard(h, 4);
        tapCard(h, 7);
        GameHost.idle();
        assertTrue(g.gameOver);
        assertEquals(7, g.statusBar.state);
        PyramidActivity a = (PyramidActivity) h.activity;
        // bids counts wins and tricks holds the best score, as the statistics screen shows them.
        assertEquals(1, a.statistics.bids[1]);
        assertEquals(g.scoreCounter.score, a.statistics.tricks[1]);
        h.screenshot("pyramid_won");
    }

    @Test
    public void undoOfAPairThatEmptiesTwoRowsTakesBackBothBonuses() throws Exception {
        // Each of rows 5 and 6 holds a single card, so removing 3 with 34 empties both rows and
        // earns two 50s.
        save(0, new int[]{-1, -1, -1, -1, -1, 3}, new int[]{-1, -1, -1, -1, -1, 34}, 0);
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        int bonus = g.bonusCounter.score, t0 = ticks(h);
        tapCard(h, 3);
        tapCard(h, 34);
        assertEquals(100, ((MoveRecord2) g.moveHistory.peek()).bonusDelta);
        click(h, R.id.undo_button);
        // One bonus point falls every third tick, so ticks / 3 is added back.
        assertEquals(bonus, g.bonusCounter.score + (ticks(h) - t0) / 3, 1);
    }

    @Test
    public void statisticsShowPlayedWonAndBestForSixAndSeven() {
        GameHost h = new GameHost(PyramidActivity.class);
        click(h, R.id.menu_button);
        click(h, R.id.newgame_button);
        app.cards.TwoPlayerScores s = ((PyramidActivity) h.activity).statistics;
        // TwoPlayerScores serves as played (scores), won (bids) and best (tricks) per setting.
        s.scores[1] = 4; s.bids[1] = 1; s.tricks[1] = 1234; // as if seven had been played 4 times, won once
        // Finishing saves these edited numbers for the next launch.
        h.finish();
        h = new GameHost(PyramidActivity.class);
        click(h, R.id.menu_button);
        click(h, R.id.statistic_button);
        PyramidStatisticsActivity st = Robolectric.buildActivity(PyramidStatisticsActivity.class, shadowOf(h.activity).getNextStartedActivity()).setup().get();
        assertEquals(R.id.six_radioButton, ((RadioGroup) st.findViewById(R.id.modes_radioGroup)).getCheckedRadioButtonId());
        // Two games for six, the first launch and New game; the restored game in the second launch
        // adds none.
        assertEquals(Arrays.asList("Played: 2", "Won: 0", "Won: 0%", "Best score:"), texts(st));
        st.findViewById(R.id.seven_radioButton).performClick();
        // One win out of four games played is 25%.
        assertEquals(Arrays.asList("Played: 4", "Won: 1", "Won: 25%", "Best score: 1234"), texts(st));
        GameHost.idle();
        GameHost.screenshot(st, "pyramid_statistics");
    }

    /**
     * Read in the order played, won, won percent, best score.
     */
    static List<String> texts(android.app.Activity a) {
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.played_text, R.id.won_text1, R.id.won_text2, R.id.best_score_textView})
            out.add(((TextView) a.findViewById(id)).getText().toString());
        return out;
    }

    @Test
    public void leavingAndComingBackRestoresThePositionAndKeepsTheSetting() {
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        int[] p = turnUntilPair(h);
        tapCard(h, p[0]);
        tapCard(h, p[1]);
        turn(h);
        turn(h);
        ((PyramidActivity) h.activity).onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().putExtra("settings_intent_data", 1));
        List<Object> was = position(g);
        h.finish();
        // Read after finishing, with the tick count as the baseline for the checks after restart.
        int score = g.scoreCounter.score, bonus = g.bonusCounter.score, t0 = ticks(h);
        File dir = h.activity.getFilesDir();
        for (String f : new String[]{"pyramid_save.dat", "pyramid.png", "pyramid.dat"}) assertTrue(f, new File(dir, f).exists());

        h = new GameHost(PyramidActivity.class);
        g = game(h);
        assertEquals(was, position(g));
        assertEquals(score, g.scoreCounter.score + ticks(h) - t0, 1);
        // The bonus tolerance grows by one per three ticks that pass during the restart.
        assertEquals(bonus, g.bonusCounter.score, 1 + (ticks(h) - t0) / 3);
        assertEquals(1, h.engine.settings);
        // Restoring the saved game does not count another game played.
        assertEquals(1, ((PyramidActivity) h.activity).statistics.scores[0]);
        h.screenshot("pyramid_restored");
    }
}
