package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.cards.CardSprite;
import app.cards.SpiderBoard;
import app.cards.SpiderStatistics;

import java.io.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpiderTest {
    static SpiderBoard board(GameHost h) { return (SpiderBoard) h.engine.logic; }
    static CardSprite card(SpiderBoard b, Object id) { return b.cards.get((Integer) id); }
    static CardSprite at(SpiderBoard b, int c, int i) { return card(b, b.columns[c].get(i < 0 ? b.columns[c].size() + i : i)); }

    /** The top of the one-suit run at the bottom of a column. */
    static CardSprite head(SpiderBoard b, int c) {
        int i = b.columns[c].size() - 1;
        while (i > 0 && at(b, c, i - 1).next != null) i--;
        return at(b, c, i);
    }

    /** A legal move {from, to} onto a card, or null. */
    static int[] findMove(SpiderBoard b) {
        for (int f = 0; f < 10; f++)
            for (int t = 0; t < 10; t++)
                if (f != t && !b.columns[f].isEmpty() && !b.columns[t].isEmpty() && head(b, f).homeY + 1 == at(b, t, -1).homeY)
                    return new int[] {f, t};
        return null;
    }

    /** A tap on the visible top strip of a card; taps within 250 ms of the last are a double tap. */
    static void tap(GameHost h, CardSprite k) { tapAt(h, k.posX + 20, k.posY + 10); }
    static void tapAt(GameHost h, int x, int y) { GameHost.sleep(300); h.tap(x, y); }
    static void tapStock(GameHost h) { tapAt(h, board(h).maxChain - 20, board(h).minChain - 20); }

    static List<List<Object>> columns(SpiderBoard b) {
        List<List<Object>> all = new ArrayList<>();
        for (ArrayList c : b.columns) all.add(new ArrayList<Object>(c));
        return all;
    }

    static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

    /** A one-suit game (card id i has rank i % 13) left in this position, all cards but the last of a column hidden if asked. */
    @SuppressWarnings("unchecked")
    static ArrayList<Integer>[] saveGame(int[][] cols, List<Integer> stock, boolean hide, int score) throws IOException {
        ArrayList<Integer>[] lists = new ArrayList[10];
        int[] hidden = new int[10], spacing = new int[10];
        for (int c = 0; c < 10; c++) {
            lists[c] = new ArrayList<>();
            for (int id : cols[c]) lists[c].add(id);
            hidden[c] = hide ? Math.max(0, cols[c].length - 1) : 0;
            spacing[c] = 27;
        }
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(file("spider_save.dat")))) {
            o.writeObject(1); o.writeObject(new ArrayList<>(stock)); o.writeObject(lists);
            o.writeObject(hidden); o.writeObject(spacing);
            o.writeInt(score); o.writeInt(0); o.writeInt(1);
        }
        return lists;
    }

    /** Columns 0-7: king to two of copy c, but column 0 only to seven and its six to two in column 9; column 8: the aces. */
    static void saveRuns() throws IOException {
        int[][] cols = new int[10][];
        for (int c = 0; c < 8; c++) {
            cols[c] = new int[c == 0 ? 7 : 12];
            for (int i = 0; i < cols[c].length; i++) cols[c][i] = c * 13 + 12 - i;
        }
        cols[8] = new int[] {0, 13, 26, 39, 52, 65, 78, 91};
        cols[9] = new int[] {5, 4, 3, 2, 1};
        saveGame(cols, List.of(), false, 500);
    }

    /** Ten cards in the stock, columns 0-8 with their last card up, column 9 empty. */
    static void saveEmptyColumn(int score) throws IOException {
        int[][] cols = new int[10][];
        for (int c = 0; c < 10; c++) cols[c] = new int[c < 4 ? 11 : c < 9 ? 10 : 0];
        for (int i = 10, c = 0, n = 0; i < 104; i++, n++) {
            if (n == cols[c].length) { c++; n = 0; }
            cols[c][n] = i;
        }
        saveGame(cols, List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), true, score);
    }

    /** A picture of one whole frame: the loop is held while the board is drawn and saved. */
    static void shot(GameHost host, String name) {
        host.engine.running = false;
        GameHost.sleep(100);
        Canvas canvas = new Canvas(host.board);
        canvas.drawBitmap(host.engine.background, 0, 0, host.engine.bitmapPaint);
        host.engine.logic.drawOverlay(canvas, host.engine.overlayPaint);
        host.screenshot(name);
        host.engine.running = true;
        new Thread(host.engine).start();
    }

    /** Menu, then one of its buttons. */
    static void menu(GameHost h, int button) { h.click(R.id.menu_button); h.click(button); }

    @Test
    public void settingsChoiceIsDealtByTheNextNewGameAndKept() {
        GameHost h = new GameHost(SpiderActivity.class);
        menu(h, R.id.settings_button);
        ShadowActivity.IntentForResult started = shadowOf(h.activity).getNextStartedActivityForResult();
        SpiderSettingsActivity s = Robolectric.buildActivity(SpiderSettingsActivity.class, started.intent).setup().get();
        assertEquals(R.id.two_suits_radioButton, ((RadioGroup) s.findViewById(R.id.suits_radioGroup)).getCheckedRadioButtonId());
        s.findViewById(R.id.four_suits_radioButton).performClick();
        GameHost.screenshot(s, "spider_settings");
        s.finish();
        shadowOf(h.activity).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        h.click(R.id.newgame_button);
        Set<Integer> suits = new HashSet<>();
        for (CardSprite k : board(h).cards) suits.add(k.frameSize);
        assertEquals(Set.of(1, 2, 3, 4), suits);
        shot(h, "spider_four_suits");
        h.finish();
        GameHost again = new GameHost(SpiderActivity.class);
        assertEquals(4, board(again).suitCount);
        assertEquals(1, ((SpiderActivity) again.activity).statistics.played[2]);
        again.finish();
    }

    @Test
    public void newGameDealsTenColumnsFromTheStockAndCountsAPlayedGame() {
        GameHost h = new GameHost(SpiderActivity.class);
        menu(h, R.id.newgame_button);
        SpiderBoard b = board(h);
        assertEquals(2, ((SpiderActivity) h.activity).statistics.played[1]);
        Set<Object> all = new HashSet<>(b.stock);
        for (int c = 0; c < 10; c++) {
            assertEquals(c < 4 ? 6 : 5, b.columns[c].size());
            for (int i = 0; i < b.columns[c].size(); i++) assertEquals(i == b.columns[c].size() - 1, at(b, c, i).faceUp);
            all.addAll(b.columns[c]);
        }
        assertEquals(50, b.stock.size());
        assertEquals(104, all.size());
        for (Object id : b.stock) assertFalse(card(b, id).faceUp);
        assertEquals("500", text(h.activity, R.id.scoreShower));
        assertEquals("0", text(h.activity, R.id.stepShower));
        shot(h, "spider_new_game");
        h.finish();
    }

    @Test
    public void movesByTapAndByDragCostAPointTurnACardAndIllegalOnesGoBack() {
        GameHost h = new GameHost(SpiderActivity.class);
        SpiderBoard b = board(h);
        int[] m;
        while ((m = findMove(b)) == null) tapStock(h);
        CardSprite moving = head(b, m[0]), under = at(b, m[0], -2);
        tap(h, moving);
        assertTrue(moving.selected);
        tap(h, at(b, m[1], -1));
        assertSame(moving, at(b, m[1], -1));
        assertSame(under, at(b, m[0], -1));
        assertTrue(under.faceUp);
        assertEquals("499", text(h.activity, R.id.scoreShower));
        assertEquals("1", text(h.activity, R.id.stepShower));
        shot(h, "spider_moved");

        // An illegal move by tap and tap, then by drag: the cards stay or go back.
        List<List<Object>> before = columns(b);
        CardSprite wrong = head(b, 5);
        int to = 0;
        while (to == 5 || at(b, to, -1).homeY == wrong.homeY + 1) to++;
        tap(h, wrong);
        tap(h, at(b, to, -1));
        assertFalse(wrong.selected);
        int x = wrong.posX, y = wrong.posY;
        CardSprite target = at(b, to, -1);
        GameHost.sleep(300);
        h.touch(MotionEvent.ACTION_DOWN, x + 20, y + 10);
        h.settle();
        h.touch(MotionEvent.ACTION_MOVE, target.posX + 20, target.posY + 10);
        h.settle();
        assertEquals(target.posX, wrong.posX);
        h.touch(MotionEvent.ACTION_UP, target.posX + 20, target.posY + 10);
        h.settle();
        assertEquals(before, columns(b));
        assertEquals(x, wrong.posX);
        assertEquals(y, wrong.posY);
        assertEquals("499", text(h.activity, R.id.scoreShower));

        while ((m = findMove(b)) == null) tapStock(h);
        moving = head(b, m[0]);
        target = at(b, m[1], -1);
        GameHost.sleep(300);
        h.drag(moving.posX + 20, moving.posY + 10, target.posX + 20, target.posY + 10);
        assertSame(moving, at(b, m[1], b.columns[m[1]].indexOf(target.homeX) + 1));
        assertEquals(m[1], moving.pileIndex);
        h.finish();
    }

    @Test
    public void stockDealsARowButNotWhileAColumnIsEmpty() throws IOException {
        GameHost h = new GameHost(SpiderActivity.class);
        SpiderBoard b = board(h);
        CardSprite first = card(b, b.stock.get(49));
        tapStock(h);
        assertEquals(40, b.stock.size());
        assertSame(first, at(b, 0, 6));
        for (int c = 0; c < 10; c++) assertTrue(at(b, c, -1).faceUp);
        shot(h, "spider_dealt_row");
        h.finish();

        saveEmptyColumn(500);
        h = new GameHost(SpiderActivity.class);
        b = board(h);
        List<List<Object>> before = columns(b);
        GameHost.sleep(300);
        h.touch(MotionEvent.ACTION_DOWN, b.maxChain - 20, b.minChain - 20);
        long end = System.currentTimeMillis() + 2000;
        while (b.flashes[9].state == 0 && System.currentTimeMillis() < end) GameHost.sleep(2);
        assertTrue(b.flashes[9].state > 0);
        assertEquals(0, b.flashes[0].state);
        h.touch(MotionEvent.ACTION_UP, b.maxChain - 20, b.minChain - 20);
        h.settle();
        assertEquals(before, columns(b));
        assertEquals(10, b.stock.size());
        // A card into the empty column; then the stock deals.
        CardSprite moving = at(b, 0, -1);
        tap(h, moving);
        tapAt(h, 9 * b.columnWidth + 30, 300);
        assertEquals(List.of(moving.homeX), b.columns[9]);
        assertTrue(at(b, 0, -1).faceUp);
        assertEquals("499", text(h.activity, R.id.scoreShower));
        tapStock(h);
        assertEquals(0, b.stock.size());
        assertEquals(2, b.columns[9].size());
        h.finish();
    }

    @Test
    public void aRunOfOneSuitMovesAndAFullRunLeavesForAHundredAndUndoBringsItBackWithItsMove() throws IOException {
        saveRuns();
        GameHost h = new GameHost(SpiderActivity.class);
        SpiderBoard b = board(h);
        tap(h, at(b, 9, 0));
        tap(h, at(b, 0, -1));
        assertTrue(b.columns[9].isEmpty());
        assertEquals(12, b.columns[0].size());
        CardSprite ace = at(b, 8, -1);
        tap(h, ace);
        tap(h, at(b, 0, -1));
        assertTrue(b.columns[0].isEmpty());
        assertEquals(7, b.columns[8].size());
        assertEquals("598", text(h.activity, R.id.scoreShower));
        assertEquals("2", text(h.activity, R.id.stepShower));
        shot(h, "spider_run_left");
        h.click(R.id.undo_button);
        assertEquals(12, b.columns[0].size());
        assertSame(ace, at(b, 8, -1));
        for (Object id : b.columns[0]) assertEquals(0, card(b, id).pileIndex);
        assertEquals("497", text(h.activity, R.id.scoreShower));
        shot(h, "spider_run_undone");
        h.finish();
    }

    @Test
    public void undoTakesBackAMoveAndARowAndRetryReplaysTheDeal() {
        GameHost h = new GameHost(SpiderActivity.class);
        SpiderBoard b = board(h);
        List<List<Object>> deal = columns(b);
        List<Object> stock = new ArrayList<Object>(b.stock);
        tapStock(h);
        int[] m = findMove(b);
        CardSprite moving = head(b, m[0]);
        tap(h, moving);
        tap(h, at(b, m[1], -1));
        h.click(R.id.undo_button);
        assertSame(moving, at(b, m[0], -1));
        assertEquals("498", text(h.activity, R.id.scoreShower));
        h.click(R.id.undo_button);
        assertEquals(deal, columns(b));
        assertEquals(stock, b.stock);
        for (Object id : b.stock) assertFalse(card(b, id).faceUp);
        tapStock(h);
        menu(h, R.id.retry_button);
        assertEquals(deal, columns(b));
        assertEquals(stock, b.stock);
        assertEquals("500", text(h.activity, R.id.scoreShower));
        assertEquals("0", text(h.activity, R.id.stepShower));
        h.finish();
    }

    @Test
    public void clearedTableIsAWinForTheVariantAndAScoreOfZeroLoses() throws IOException {
        saveRuns();
        GameHost h = new GameHost(SpiderActivity.class);
        SpiderBoard b = board(h);
        tap(h, at(b, 9, 0));
        tap(h, at(b, 0, -1));
        for (int c = 0; c < 8; c++) {
            tap(h, at(b, 8, -1));
            tap(h, at(b, c, -1));
        }
        assertEquals(7, b.statusPanel.state);
        SpiderStatistics stats = ((SpiderActivity) h.activity).statistics;
        assertEquals(1, stats.won[0]);
        assertEquals(1291, stats.bestScore[0]);
        shot(h, "spider_won");
        h.finish();

        saveEmptyColumn(1);
        h = new GameHost(SpiderActivity.class);
        b = board(h);
        tap(h, at(b, 0, -1));
        tapAt(h, 9 * b.columnWidth + 30, 300);
        assertEquals(6, b.statusPanel.state);
        assertEquals("0", text(h.activity, R.id.scoreShower));
        List<List<Object>> after = columns(b);
        tap(h, at(b, 1, -1));
        tap(h, at(b, 9, -1));
        assertEquals(after, columns(b));
        shot(h, "spider_lost");
        h.finish();
    }

    @Test
    public void statisticsShowPlayedWonAndBestForEachSuitCount() throws IOException {
        SpiderStatistics kept = new SpiderStatistics();
        int[] played = {3, 5, 1}, won = {1, 2, 1}, best = {700, 0, 900};
        for (int i = 0; i < 3; i++) { kept.played[i] = played[i]; kept.won[i] = won[i]; kept.bestScore[i] = best[i]; }
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(file("spider.dat")))) {
            o.writeObject(4);
            o.writeObject(kept);
        }
        GameHost h = new GameHost(SpiderActivity.class);
        menu(h, R.id.statistic_button);
        SpiderStatisticsActivity s = Robolectric.buildActivity(SpiderStatisticsActivity.class,
                shadowOf(h.activity).getNextStartedActivity()).setup().get();
        assertEquals(R.id.four_suits_radioButton, ((RadioGroup) s.findViewById(R.id.suits_radioGroup)).getCheckedRadioButtonId());
        String[] four = {"Played: 2", "Won: 1", "Won: 50%", "Best score: 900"};
        int[] ids = {R.id.played_text, R.id.won_text1, R.id.won_text2, R.id.best_score_textView};
        for (int i = 0; i < 4; i++) assertEquals(four[i], text(s, ids[i]));
        GameHost.screenshot(s, "spider_statistics");
        s.findViewById(R.id.one_suit_radioButton).performClick();
        assertEquals("Won: 33%", text(s, R.id.won_text2));
        assertEquals("Best score: 700", text(s, R.id.best_score_textView));
        s.findViewById(R.id.two_suits_radioButton).performClick();
        assertEquals("Played: 5", text(s, R.id.played_text));
        assertEquals("Best score:", text(s, R.id.best_score_textView));
        h.finish();
    }

    @Test
    public void leavingAndComingBackRestoresThePosition() {
        GameHost h = new GameHost(SpiderActivity.class);
        SpiderBoard b = board(h);
        tapStock(h);
        int[] m = findMove(b);
        tap(h, head(b, m[0]));
        tap(h, at(b, m[1], -1));
        List<List<Object>> position = columns(b);
        List<Object> stock = new ArrayList<Object>(b.stock);
        int[] hidden = b.hiddenCounts.clone();
        h.finish();
        assertTrue(file("spider.png").exists());
        GameHost back = new GameHost(SpiderActivity.class);
        SpiderBoard a = board(back);
        assertEquals(position, columns(a));
        assertEquals(stock, a.stock);
        assertArrayEquals(hidden, a.hiddenCounts);
        for (List<Object> column : position)
            for (Object id : column) assertEquals(card(b, id).faceUp, card(a, id).faceUp);
        assertEquals("499", text(back.activity, R.id.scoreShower));
        assertEquals("1", text(back.activity, R.id.stepShower));
        assertEquals(1, ((SpiderActivity) back.activity).statistics.played[1]);
        shot(back, "spider_back");
        back.finish();
    }
}
