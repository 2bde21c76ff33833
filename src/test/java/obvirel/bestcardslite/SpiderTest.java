/*
 * Robolectric tests that play Spider through GameHost and check the board, the stock, the score
 * and step text, the status panel and the statistics. start() sets h and b, and @After finishes h,
 * so a test that calls leave() part way through must call start() again. Set positions come from
 * saveGame(), which writes spider_save.dat before start() so that the game opens on that position.
 * move() and head() find legal moves, and the tap helpers pause 300 ms so that two taps never
 * count as a double tap.
 */
package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.*;

import app.cards.CardSprite;
import app.cards.SpiderBoard;
import app.cards.SpiderStatistics;

import java.io.*;
import java.util.*;

import org.junit.After;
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
    GameHost h;
    SpiderBoard b;

    @After
    public void leave() { h.finish(); }

    void start() { h = new GameHost(SpiderActivity.class); b = (SpiderBoard) h.engine.logic; }
    /**
     * A negative index counts from the column's end: -1 is the last card and -2 the one before it.
     */
    CardSprite at(int c, int i) { return b.cards.get((Integer) b.columns[c].get(i < 0 ? b.columns[c].size() + i : i)); }

    /** The top of the one-suit run at the bottom of a column. */
    CardSprite head(int c) {
        int i = b.columns[c].size() - 1;
        while (i > 0 && at(c, i - 1).next != null) i--;
        return at(c, i);
    }

    /** A legal move {from, to} onto a card, dealing rows until there is one. */
    int[] move() {
        // Tries every ordered pair of different non-empty columns, taking the first whose run head
        // is one rank below the target's last card; when no pair fits it deals a row and tries
        // again.
        for (;;) {
            for (int f = 0; f < 10; f++)
                for (int t = 0; t < 10; t++)
                    if (f != t && !b.columns[f].isEmpty() && !b.columns[t].isEmpty() && head(f).rank + 1 == at(t, -1).rank)
                        return new int[] {f, t};
            tapStock();
        }
    }

    /** Taps within 250 ms of the last are a double tap, so a user's taps are slower. */
    void tapAt(int x, int y) { GameHost.sleep(300); h.tap(x, y); }
    /**
     * Taps 20 px right of and 10 px below the card's top-left corner.
     */
    void tap(CardSprite k) { tapAt(k.posX + 20, k.posY + 10); }
    /**
     * The stock is tapped near the view's bottom-right corner.
     */
    void tapStock() { tapAt(b.viewWidth - 20, b.viewHeight - 20); }
    void menu(int button) { h.click(R.id.menu_button); h.click(button); }
    String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    String stats(Activity s) {
        return text(s, R.id.played_text) + " " + text(s, R.id.won_text1) + " " + text(s, R.id.won_text2) + " " + text(s, R.id.best_score_textView);
    }
    /**
     * The score and the step count, "500 0" for a fresh deal.
     */
    String score() { return text(h.activity, R.id.scoreShower) + " " + text(h.activity, R.id.stepShower); }

    /** The columns and the stock; then the hidden counts and which cards lie face up. */
    String cols() { return Arrays.toString(b.columns) + b.stock; }
    String board() {
        StringBuilder s = new StringBuilder(cols() + Arrays.toString(b.hiddenCounts));
        // One letter for each card in id order: U face up, D face down.
        for (CardSprite k : b.cards) s.append(k.faceUp ? 'U' : 'D');
        return s.toString();
    }

    static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

    /** Leaves a one-suit game (card id i has rank i % 13) in this position, as saveGame writes it. */
    static void saveGame(ArrayList[] cols, List<Integer> stock, boolean hide, int score) throws IOException {
        int[] hidden = new int[10], spacing = new int[10];
        // With hide, every card in a column but the last is hidden; Math.max keeps an empty column
        // at 0 rather than -1.
        for (int c = 0; c < 10; c++) { hidden[c] = hide ? Math.max(0, cols[c].size() - 1) : 0; spacing[c] = 27; }
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(file("spider_save.dat")))) {
            // The order written here must match what the game reads back: an Integer 1, the stock,
            // the columns, hidden counts, spacings, then three ints: the score, 0 and 1.
            o.writeObject(1); o.writeObject(new ArrayList<>(stock)); o.writeObject(cols);
            o.writeObject(hidden); o.writeObject(spacing);
            o.writeInt(score); o.writeInt(0); o.writeInt(1);
        }
    }

    static ArrayList[] lists() {
        ArrayList[] cols = new ArrayList[10];
        for (int c = 0; c < 10; c++) cols[c] = new ArrayList<Integer>();
        return cols;
    }

    /** Columns 1-7: king to two; column 0: king to seven, its six to two in column 9; column 8: the aces. */
    static void saveRuns() throws IOException {
        ArrayList[] cols = lists();
        for (int c = 0; c < 8; c++) {
            // Column c holds ids c*13+12 down to c*13+1; column 0 stops at c*13+6, and each
            // column's id c*13 goes to column 8.
            for (int r = 12; r > (c == 0 ? 5 : 0); r--) cols[c].add(c * 13 + r);
            cols[8].add(c * 13);
        }
        // Ids 5 down to 1 continue column 0's run of ids, so column 9 moves onto column 0 as one
        // run.
        for (int r = 5; r > 0; r--) cols[9].add(r);
        saveGame(cols, List.of(), false, 500);
    }

    /** Ten cards in the stock, columns 0-8 with their last card up, column 9 empty. */
    static void saveEmptyColumn(int score) throws IOException {
        ArrayList[] cols = lists();
        // The 94 ids from 10 to 103 are dealt round robin over 9 columns, so columns 0-3 get 11
        // cards and columns 4-8 get 10.
        for (int i = 10; i < 104; i++) cols[(i - 10) % 9].add(i);
        saveGame(cols, List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), true, score);
    }

    @Test
    public void settingsChoiceIsDealtByTheNextNewGameAndKept() {
        start();
        menu(R.id.settings_button);
        ShadowActivity.IntentForResult started = shadowOf(h.activity).getNextStartedActivityForResult();
        SpiderSettingsActivity s = Robolectric.buildActivity(SpiderSettingsActivity.class, started.intent).setup().get();
        // Two suits is the choice before anything is changed.
        assertEquals(R.id.two_suits_radioButton, ((RadioGroup) s.findViewById(R.id.suits_radioGroup)).getCheckedRadioButtonId());
        s.findViewById(R.id.four_suits_radioButton).performClick();
        GameHost.screenshot(s, "spider_settings");
        s.finish(); // what Back does on a device
        shadowOf(h.activity).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        h.click(R.id.newgame_button);
        // The deal draws the new faces on the game thread after the event has left the queue.
        for (int i = 0; i < 100 && b.cards.get(103).suit != 4; i++) GameHost.sleep(50);
        h.settle();
        Set<Integer> suits = new HashSet<>();
        for (CardSprite k : b.cards) suits.add(k.suit);
        assertEquals(Set.of(1, 2, 3, 4), suits);
        h.screenshot("spider_four_suits");
        leave();
        start();
        // The four-suit choice is kept after leaving, and the deal counted a four-suit game.
        assertEquals(4, b.suitCount);
        assertEquals(1, ((SpiderActivity) h.activity).statistics.played[2]);
    }

    @Test
    public void newGameDealsTenColumnsFromTheStockAndCountsAPlayedGame() {
        start();
        menu(R.id.newgame_button);
        // The launch counted one game in the two-suit slot, and the new game makes it 2.
        assertEquals(2, ((SpiderActivity) h.activity).statistics.played[1]);
        Set<Object> all = new HashSet<>(b.stock);
        for (int c = 0; c < 10; c++) {
            // 4×6 + 6×5 = 54 cards go to the columns, leaving 104 - 54 = 50 in the stock.
            assertEquals(c < 4 ? 6 : 5, b.columns[c].size());
            assertTrue(at(c, -1).faceUp);
            all.addAll(b.columns[c]);
        }
        assertEquals(10, board().chars().filter(ch -> ch == 'U').count());
        assertEquals(50, b.stock.size());
        assertEquals(104, all.size());
        assertEquals("500 0", score());
        h.screenshot("spider_new_game");
    }

    @Test
    public void movesByTapAndByDragCostAPointTurnACardAndIllegalOnesGoBack() {
        start();
        int[] m = move();
        CardSprite moving = head(m[0]), under = at(m[0], -2);
        tap(moving);
        tap(at(m[1], -1));
        assertSame(moving, at(m[1], -1));
        assertSame(under, at(m[0], -1));
        assertTrue(under.faceUp);
        // A move costs one point and counts one step.
        assertEquals("499 1", score());
        h.screenshot("spider_moved");

        // An illegal move by drag: the cards go back.
        String before = cols();
        CardSprite wrong = head(5);
        int to = 0;
        while (to == 5 || at(to, -1).rank == wrong.rank + 1) to++;
        int x = wrong.posX, y = wrong.posY, tx = at(to, -1).posX;
        GameHost.sleep(300);
        h.touch(MotionEvent.ACTION_DOWN, x + 20, y + 10);
        h.touch(MotionEvent.ACTION_MOVE, tx + 20, y + 200);
        h.settle();
        // While dragged, the card follows the pointer to the target column's x.
        assertEquals(tx, wrong.posX);
        h.touch(MotionEvent.ACTION_UP, tx + 20, y + 200);
        h.settle();
        assertEquals(before, cols());
        assertEquals(x, wrong.posX);
        assertEquals(y, wrong.posY);
        // The rejected drop costs no point and no step.
        assertEquals("499 1", score());

        m = move();
        moving = head(m[0]);
        CardSprite target = at(m[1], -1);
        GameHost.sleep(300);
        h.drag(moving.posX + 20, moving.posY + 10, target.posX + 20, target.posY + 10);
        // A drag drop puts the run right after the target card.
        assertSame(moving, at(m[1], b.columns[m[1]].indexOf(target.cardId) + 1));
    }

    @Test
    public void stockDealsARowButNotWhileAColumnIsEmpty() throws IOException {
        saveEmptyColumn(500);
        start();
        String before = cols();
        GameHost.sleep(300);
        h.touch(MotionEvent.ACTION_DOWN, b.viewWidth - 20, b.viewHeight - 20);
        long end = System.currentTimeMillis() + 2000;
        while (b.flashes[9].framesLeft == 0 && System.currentTimeMillis() < end) GameHost.sleep(2);
        assertTrue(b.flashes[9].framesLeft > 0);
        assertEquals(0, b.flashes[0].framesLeft);
        h.touch(MotionEvent.ACTION_UP, b.viewWidth - 20, b.viewHeight - 20);
        h.settle();
        // No row is dealt while a column is empty.
        assertEquals(before, cols());
        // A card into the empty column; then the stock deals.
        CardSprite moving = at(0, -1);
        tap(moving);
        // Aims at column 9's x range, below the other columns' cards.
        tapAt(9 * b.columnWidth + 30, 300);
        assertEquals(List.of(moving.cardId), b.columns[9]);
        assertTrue(at(0, -1).faceUp);
        assertEquals("499 1", score());
        CardSprite first = b.cards.get(9);
        tapStock();
        assertEquals(0, b.stock.size());
        // Card 9 ends up on column 0, so the row is dealt from the end of the stock list.
        assertSame(first, at(0, -1));
        for (int c = 0; c < 10; c++) assertTrue(at(c, -1).faceUp);
        h.screenshot("spider_dealt_row");
    }

    @Test
    public void aRunOfOneSuitMovesAndAFullRunLeavesForAHundredAndUndoBringsItBackWithItsMove() throws IOException {
        saveRuns();
        start();
        tap(at(9, 0));
        tap(at(0, -1));
        assertTrue(b.columns[9].isEmpty());
        CardSprite ace = at(8, -1);
        tap(ace);
        tap(at(0, -1));
        assertTrue(b.columns[0].isEmpty());
        // Two moves cost 2 points and the full run gives 100: 500-2+100 = 598.
        assertEquals("598 2", score());
        h.screenshot("spider_run_left");
        h.click(R.id.undo_button);
        // Undo puts back the ace and the removed run, leaving king to two in column 0.
        assertEquals(12, b.columns[0].size());
        assertSame(ace, at(8, -1));
        // Undo takes back the 100 and the point of the move, then costs one point and one step:
        // 598-100+1-2 = 497, 3 steps.
        assertEquals("497 3", score());
        h.screenshot("spider_run_undone");
    }

    @Test
    public void undoTakesBackAMoveAndARowAndRetryReplaysTheDeal() {
        start();
        String deal = cols();
        int[] m = move();
        String before = board();
        tap(head(m[0]));
        tap(at(m[1], -1));
        h.click(R.id.undo_button);
        assertEquals(before, board());
        // The move and the undo each cost a point and a step: 500-2 = 498.
        assertEquals("498 2", score());
        tapStock();
        h.click(R.id.undo_button);
        assertEquals(before, board());
        menu(R.id.retry_button);
        // Retry deals the same cards again and resets the score and steps.
        assertEquals(deal, cols());
        assertEquals("500 0", score());
    }

    @Test
    public void clearedTableIsAWinForTheVariantAndAScoreOfZeroLoses() throws IOException {
        saveRuns();
        start();
        tap(at(9, 0));
        tap(at(0, -1));
        for (int c = 0; c < 8; c++) {
            tap(at(8, -1));
            tap(at(c, -1));
        }
        assertEquals(7, b.statusPanel.state);
        SpiderStatistics stats = ((SpiderActivity) h.activity).statistics;
        assertEquals(1, stats.won[0]);
        // Nine moves and eight full runs: 500-9+800 = 1291, the best one-suit score.
        assertEquals(1291, stats.bestScore[0]);
        h.screenshot("spider_won");
        leave();

        saveEmptyColumn(1);
        start();
        tap(at(0, -1));
        tapAt(9 * b.columnWidth + 30, 300);
        // The move takes the score from 1 to 0, and state 6 shows the loss.
        assertEquals(6, b.statusPanel.state);
        String after = cols();
        tap(at(1, -1));
        tap(at(9, -1));
        // After a loss moves are ignored, and the score stays 0 after 1 step.
        assertEquals(after, cols());
        assertEquals("0 1", score());
        h.screenshot("spider_lost");
    }

    @Test
    public void statisticsShowPlayedWonAndBestForEachSuitCount() throws IOException {
        SpiderStatistics kept = new SpiderStatistics();
        kept.played[0] = 3; kept.played[1] = 5; kept.played[2] = 1; kept.won[0] = 1; kept.won[1] = 2; kept.won[2] = 1;
        kept.bestScore[0] = 700; kept.bestScore[2] = 900;
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(file("spider.dat")))) {
            // An Integer 4 comes before the statistics object; the four-suit button is checked
            // when the screen opens.
            o.writeObject(4);
            o.writeObject(kept);
        }
        start();
        menu(R.id.statistic_button);
        SpiderStatisticsActivity s = Robolectric.buildActivity(SpiderStatisticsActivity.class,
                shadowOf(h.activity).getNextStartedActivity()).setup().get();
        assertEquals(R.id.four_suits_radioButton, ((RadioGroup) s.findViewById(R.id.suits_radioGroup)).getCheckedRadioButtonId());
        // Four suits shows 2 played, one more than written, because the launch counted a game
        // there; won 1 of 2 is 50%.
        assertEquals("Played: 2 Won: 1 Won: 50% Best score: 900", stats(s));
        GameHost.screenshot(s, "spider_statistics");
        s.findViewById(R.id.one_suit_radioButton).performClick();
        assertEquals("Played: 3 Won: 1 Won: 33% Best score: 700", stats(s));
        s.findViewById(R.id.two_suits_radioButton).performClick();
        // The two-suit best score is 0, so the line ends with no number.
        assertEquals("Played: 5 Won: 2 Won: 40% Best score:", stats(s));
    }

    @Test
    public void leavingAndComingBackRestoresThePosition() {
        start();
        int[] m = move();
        tap(head(m[0]));
        tap(at(m[1], -1));
        String position = board();
        leave();
        // Leaving writes a picture of the screen along with the saved game.
        assertTrue(file("spider.png").exists());
        start();
        assertEquals(position, board());
        assertEquals("499 1", score());
        // Coming back to a saved position does not count another game.
        assertEquals(1, ((SpiderActivity) h.activity).statistics.played[1]);
        h.screenshot("spider_back");
    }
}
