package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.cards.CardSprite;
import app.cards.PyramidGame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PyramidTest {
    static PyramidGame game(GameHost h) {
        return (PyramidGame) h.engine.logic;
    }

    /** Waits for the loop (a loaded machine can outlast GameHost.settle). */
    static void idle(GameHost h) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (!h.engine.events.isEmpty() || game(h).animationCount > 0)) GameHost.sleep(20);
        GameHost.idle();
    }

    /** A tap at a point, more than 250 ms after the last one (a quicker one is a double tap). */
    static void tap(GameHost h, int x, int y) {
        GameHost.sleep(300);
        h.tap(x, y);
        idle(h);
    }

    static void tapCard(GameHost h, int card) {
        CardSprite s = sprite(h, card);
        tap(h, s.posX + 10, s.posY + 10);
    }

    static void turn(GameHost h) {
        tap(h, game(h).stockSlot.offsetX + 5, game(h).stockSlot.offsetY + 5);
    }

    static void click(GameHost h, int id) {
        h.click(id);
        idle(h);
    }

    static CardSprite sprite(GameHost h, int card) {
        return (CardSprite) game(h).cards.get(card);
    }

    static int stage(GameHost h, int card) {
        return sprite(h, card).stage;
    }

    static int score(GameHost h, int id) {
        return Integer.parseInt(((TextView) h.activity.findViewById(id)).getText().toString());
    }

    /** A whole frame, drawn while the loop waits, so the picture is not torn. */
    static void shot(GameHost h, String name) {
        h.engine.running = false;
        GameHost.sleep(100);
        Canvas c = new Canvas(h.board);
        c.drawBitmap(h.engine.background, 0, 0, h.engine.bitmapPaint);
        game(h).drawOverlay(c, h.engine.overlayPaint);
        h.screenshot(name);
        h.engine.running = true;
        new Thread(h.engine).start();
    }

    /** Cards a user may take: uncovered pyramid cards, the waste card, the top of the fan. */
    static List<Integer> free(PyramidGame g) {
        List<Integer> out = new ArrayList<>();
        int limit = ((Integer) g.dragPayload) == 0 ? 5 : 6;
        for (int r = 0; r < 7; r++)
            for (int i = 0; i < g.pyramidRows[r].size(); i++) {
                int c = (Integer) g.pyramidRows[r].get(i);
                if (c >= 0 && (r >= limit || (Integer) g.pyramidRows[r + 1].get(i) < 0 && (Integer) g.pyramidRows[r + 1].get(i + 1) < 0))
                    out.add(c);
            }
        if (g.wasteTop >= 0) out.add(g.wasteTop);
        if (!g.fannedCards.isEmpty()) out.add((Integer) g.fannedCards.lastElement());
        return out;
    }

    /** Turns the stock until two free cards make 13; returns them. */
    static int[] turnUntilPair(GameHost h) {
        while (!game(h).stock.isEmpty()) {
            for (int x : free(game(h))) for (int y : free(game(h)))
                if (x != y && stage(h, x) + stage(h, y) == 13) return new int[]{x, y};
            turn(h);
        }
        fail("no pair in this deal");
        return null;
    }

    /** Writes pyramid_save.dat as the game does on leaving: only row6 (the last row) and the stock left. */
    static void save(int setting, int[] row6, int... stock) throws Exception {
        ArrayList[] rows = new ArrayList[7];
        List<Integer> kept = new ArrayList<>();
        for (int r = 0; r < 7; r++) {
            rows[r] = new ArrayList();
            for (int i = 0; i < (r < 6 ? r + 1 : row6.length); i++) rows[r].add(r < 6 ? -1 : row6[i]);
        }
        Stack st = new Stack(), removed = new Stack();
        for (int c : row6) kept.add(c);
        for (int c : stock) { st.push(c); kept.add(c); }
        for (int c = 0; c < 52; c++) if (!kept.contains(c)) removed.push(c);
        File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "pyramid_save.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(setting);
            out.writeObject(rows);
            out.writeObject(st);
            out.writeInt(-1);
            out.writeObject(new Stack());
            out.writeObject(removed);
            out.writeLong(30);
            out.writeInt(500);
            out.writeInt(90);
            out.writeInt(27);
        }
    }

    @Test
    public void settingsChoiceReturnsOnBackAndTheNextNewGameUsesIt() {
        GameHost h = new GameHost(PyramidActivity.class);
        assertEquals(6, game(h).pyramidRows[6].size());
        click(h, R.id.menu_button);
        click(h, R.id.settings_button);
        ShadowActivity.IntentForResult req = shadowOf(h.activity).getNextStartedActivityForResult();
        PyramidSettingsActivity settings = Robolectric.buildActivity(PyramidSettingsActivity.class, req.intent).setup().get();
        RadioGroup modes = settings.findViewById(R.id.modes_radioGroup);
        assertEquals(R.id.six_radioButton, modes.getCheckedRadioButtonId());
        settings.findViewById(R.id.seven_radioButton).performClick();
        GameHost.screenshot(settings, "pyramid_settings");
        settings.finish(); // Back
        assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra("settings_intent_data", -1));
        shadowOf(h.activity).receiveResult(req.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(6, game(h).pyramidRows[6].size());
        click(h, R.id.newgame_button);
        assertEquals(7, game(h).pyramidRows[6].size());
        assertEquals(24, game(h).stock.size());
        shot(h, "pyramid_seven");
    }

    @Test
    public void newGameDealsPyramidAndStockAndCountsAPlayedGame() {
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidActivity a = (PyramidActivity) h.activity;
        assertEquals(1, a.statistics.scores[0]);
        click(h, R.id.menu_button);
        click(h, R.id.newgame_button);
        PyramidGame g = game(h);
        List<Integer> all = new ArrayList<>(g.stock);
        for (ArrayList row : g.pyramidRows) all.addAll(row);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 6), Arrays.asList(g.pyramidRows[0].size(), g.pyramidRows[1].size(),
                g.pyramidRows[2].size(), g.pyramidRows[3].size(), g.pyramidRows[4].size(), g.pyramidRows[5].size(), g.pyramidRows[6].size()));
        assertEquals(25, g.stock.size());
        assertEquals(52, new java.util.HashSet<>(all).size());
        assertEquals(2, a.statistics.scores[0]);
        assertEquals(0, a.statistics.scores[1]);
        assertEquals(0, g.scoreCounter.score);
        assertEquals(100, g.bonusCounter.score);
        shot(h, "pyramid_new");
    }

    @Test
    public void tappingTheStockTurnsACardAndTheOldOneGoesToTheFan() {
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        int first = (Integer) g.stock.peek();
        turn(h);
        assertEquals(first, g.wasteTop);
        assertTrue(sprite(h, first).faceUp);
        assertEquals(24, g.stock.size());
        int second = (Integer) g.stock.peek();
        turn(h);
        assertEquals(second, g.wasteTop);
        assertEquals(Arrays.asList(first), new ArrayList<>(g.fannedCards));
        assertEquals(g.wasteX, sprite(h, first).posX);
        shot(h, "pyramid_stock");
    }

    @Test
    public void pairsLeaveByTapAndByDragAndAWrongPairStays() {
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        int[] p = turnUntilPair(h);
        int bonus = g.bonusCounter.score;
        tapCard(h, p[0]);
        assertTrue(sprite(h, p[0]).selected);
        tapCard(h, p[1]);
        assertTrue(g.removedCards.containsAll(Arrays.asList(p[0], p[1])));
        assertEquals(3, sprite(h, p[0]).depth);
        int delta = ((app.cards.MoveRecord2) g.moveHistory.peek()).scoreDelta;
        assertTrue(delta + " vs bonus " + bonus, delta <= bonus && delta >= bonus - 2);
        p = turnUntilPair(h);
        CardSprite a = sprite(h, p[0]), b = sprite(h, p[1]);
        GameHost.sleep(300);
        h.drag(a.posX + 10, a.posY + 10, b.posX + 10, b.posY + 10);
        idle(h);
        assertTrue(g.removedCards.containsAll(Arrays.asList(p[0], p[1])));
        shot(h, "pyramid_pairs");
        // the mistake: two free cards that do not make 13 (no king) stay where they are
        int x = -1, y = -1;
        for (int u : free(g)) for (int v : free(g))
            if (u != v && stage(h, u) + stage(h, v) != 13 && stage(h, u) < 13 && stage(h, v) < 13) { x = u; y = v; }
        int ux = sprite(h, x).posX, removed = g.removedCards.size();
        tapCard(h, x);
        tapCard(h, y);
        assertEquals(removed, g.removedCards.size());
        assertEquals(ux, sprite(h, x).posX);
        assertFalse(g.dragging || sprite(h, x).selected || sprite(h, y).selected);
        // a covered card cannot be taken
        if (!free(g).contains(g.pyramidRows[0].get(0))) {
            tapCard(h, (Integer) g.pyramidRows[0].get(0));
            assertFalse(g.dragging);
        }
    }

    @Test
    public void aKingLeavesAloneForTwiceTheBonusAndAnEmptiedRowAddsFifty() throws Exception {
        save(0, new int[]{12, 4, 7, -1, -1, -1}, 0);
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        int bonus = g.bonusCounter.score;
        tapCard(h, 12);
        assertTrue(g.removedCards.contains(12));
        app.cards.MoveRecord2 king = (app.cards.MoveRecord2) g.moveHistory.peek();
        assertTrue(king.scoreDelta + " vs " + bonus, king.scoreDelta <= 2 * bonus && king.scoreDelta >= 2 * (bonus - 1));
        assertFalse(g.gameOver);
        tapCard(h, 4);
        tapCard(h, 7);
        app.cards.MoveRecord2 pair = (app.cards.MoveRecord2) g.moveHistory.peek();
        assertEquals(50, pair.bonusDelta);
        assertTrue(g.bonusCounter.score >= bonus + 48);
        assertTrue(g.isRowEmpty(6));
        shot(h, "pyramid_king_row");
    }

    @Test
    public void theClockShowsMinutesAndSecondsAndTheBonusFalls() {
        GameHost h = new GameHost(PyramidActivity.class);
        TextView clock = h.activity.findViewById(R.id.timeShower);
        long tick = game(h).time.lastTick;
        int bonus = score(h, R.id.bonusShower);
        GameHost.sleep(3500);
        GameHost.idle();
        assertTrue(game(h).time.lastTick >= tick + 3);
        long t = game(h).time.lastTick;
        assertEquals(String.format("%02d:%02d", t / 60, t % 60), clock.getText().toString());
        assertTrue(score(h, R.id.bonusShower) < bonus);
        shot(h, "pyramid_clock");
    }

    @Test
    public void undoTakesBackAStepForAHundredAndRetryDealsTheSameAgain() {
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        List<Integer> stock = new ArrayList<>(g.stock);
        List<Object> rows = new ArrayList<>();
        for (ArrayList r : g.pyramidRows) rows.add(new ArrayList(r));
        int top = (Integer) g.stock.peek();
        turn(h);
        int before = g.scoreCounter.score;
        click(h, R.id.undo_button);
        assertEquals(-1, g.wasteTop);
        assertEquals(top, (int) (Integer) g.stock.peek());
        assertFalse(sprite(h, top).faceUp);
        assertTrue(g.scoreCounter.score <= before - 100 && g.scoreCounter.score >= before - 102);
        int[] p = turnUntilPair(h);
        int x = sprite(h, p[0]).posX, y = sprite(h, p[0]).posY;
        tapCard(h, p[0]);
        tapCard(h, p[1]);
        int delta = ((app.cards.MoveRecord2) g.moveHistory.peek()).scoreDelta;
        before = g.scoreCounter.score;
        click(h, R.id.undo_button);
        assertFalse(g.removedCards.contains(p[0]) || g.removedCards.contains(p[1]));
        assertEquals(Arrays.asList(x, y), Arrays.asList(sprite(h, p[0]).posX, sprite(h, p[0]).posY));
        assertTrue(g.scoreCounter.score <= before - delta - 100 && g.scoreCounter.score >= before - delta - 102);
        assertTrue(free(g).containsAll(Arrays.asList(p[0], p[1])));
        shot(h, "pyramid_undo");
        click(h, R.id.menu_button);
        assertEquals(android.view.View.VISIBLE, h.activity.findViewById(R.id.retry_button).getVisibility());
        click(h, R.id.retry_button);
        List<Object> again = new ArrayList<>();
        for (ArrayList r : g.pyramidRows) again.add(new ArrayList(r));
        assertEquals(rows, again);
        assertEquals(stock, new ArrayList<>(g.stock));
        assertEquals(-1, g.wasteTop);
        assertTrue(g.fannedCards.isEmpty() && g.removedCards.isEmpty());
        assertEquals(0, g.scoreCounter.score);
        assertEquals(2, ((PyramidActivity) h.activity).statistics.scores[0]);
    }

    @Test
    public void clearingAll52WinsAndCountsTheScoreAndAStuckGameIsLost() throws Exception {
        save(1, new int[]{4, 7, -1, -1, -1, -1, -1});
        GameHost h = new GameHost(PyramidActivity.class);
        PyramidGame g = game(h);
        assertFalse(g.gameOver);
        tapCard(h, 4);
        tapCard(h, 7);
        GameHost.idle();
        assertEquals(52, g.removedCards.size());
        assertTrue(g.gameOver);
        assertEquals(7, g.statusBar.state);
        PyramidActivity a = (PyramidActivity) h.activity;
        assertEquals(1, a.statistics.bids[1]);
        assertEquals(g.scoreCounter.score, a.statistics.tricks[1]);
        assertEquals(0, a.statistics.bids[0]);
        shot(h, "pyramid_won");
        h.finish();

        save(0, new int[]{0, 1, -1, -1, -1, -1}, 2);
        h = new GameHost(PyramidActivity.class);
        g = game(h);
        assertFalse(g.gameOver);
        turn(h);
        assertTrue(g.gameOver);
        assertEquals(6, g.statusBar.state);
        tapCard(h, 0);
        assertFalse(g.dragging);
        assertEquals(1, ((PyramidActivity) h.activity).statistics.bids[1]);
        shot(h, "pyramid_lost");
    }

    @Test
    public void statisticsShowPlayedWonAndBestForSixAndSeven() {
        GameHost h = new GameHost(PyramidActivity.class);
        click(h, R.id.menu_button);
        click(h, R.id.newgame_button);
        ((PyramidActivity) h.activity).statistics.bids[1] = 1;     // a won game with seven cards
        ((PyramidActivity) h.activity).statistics.scores[1] = 4;
        ((PyramidActivity) h.activity).statistics.tricks[1] = 1234;
        h.finish();
        h = new GameHost(PyramidActivity.class);
        click(h, R.id.menu_button);
        click(h, R.id.statistic_button);
        Intent started = shadowOf(h.activity).getNextStartedActivity();
        PyramidStatisticsActivity st = Robolectric.buildActivity(PyramidStatisticsActivity.class, started).setup().get();
        assertEquals(R.id.six_radioButton, ((RadioGroup) st.findViewById(R.id.modes_radioGroup)).getCheckedRadioButtonId());
        assertEquals(Arrays.asList("Played: 2", "Won: 0", "Won: 0%", "Best score:"), texts(st));
        st.findViewById(R.id.seven_radioButton).performClick();
        assertEquals(Arrays.asList("Played: 4", "Won: 1", "Won: 25%", "Best score: 1234"), texts(st));
        assertEquals(R.id.seven_radioButton, ((RadioGroup) st.findViewById(R.id.modes_radioGroup)).getCheckedRadioButtonId());
        GameHost.screenshot(st, "pyramid_statistics");
    }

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
        List<Object> rows = new ArrayList<>();
        for (ArrayList r : g.pyramidRows) rows.add(new ArrayList(r));
        List<Object> piles = Arrays.asList(new ArrayList<>(g.stock), g.wasteTop, new ArrayList<>(g.fannedCards), new ArrayList<>(g.removedCards));
        h.finish();
        int score = g.scoreCounter.score, bonus = g.bonusCounter.score;
        long tick = g.time.lastTick;
        File dir = h.activity.getFilesDir();
        assertTrue(new File(dir, "pyramid_save.dat").exists() && new File(dir, "pyramid.png").exists() && new File(dir, "pyramid.dat").exists());

        h = new GameHost(PyramidActivity.class);
        g = game(h);
        List<Object> again = new ArrayList<>();
        for (ArrayList r : g.pyramidRows) again.add(new ArrayList(r));
        assertEquals(rows, again);
        assertEquals(piles, Arrays.asList(new ArrayList<>(g.stock), g.wasteTop, new ArrayList<>(g.fannedCards), new ArrayList<>(g.removedCards)));
        assertTrue(g.time.lastTick >= tick);
        assertTrue(g.scoreCounter.score <= score && g.scoreCounter.score >= score - 3);
        assertTrue(g.bonusCounter.score <= bonus && g.bonusCounter.score >= bonus - 1);
        assertEquals(g.wasteX, sprite(h, (Integer) g.fannedCards.lastElement()).posX);
        assertEquals(1, h.engine.settings);
        assertEquals(1, ((PyramidActivity) h.activity).statistics.scores[0]);
        shot(h, "pyramid_restored");
    }
}
