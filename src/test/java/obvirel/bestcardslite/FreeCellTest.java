package obvirel.bestcardslite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.TextView;

import app.cards.CardSprite;
import app.cards.FreeCellGame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** FreeCell played as a user does: taps and drags where the cards lie, the screen's buttons. Card id = suit * 13 + rank. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeCellTest {
    private static final int[] NONE = {-1, -1, -1, -1};
    private GameHost host;
    private FreeCellGame g;

    private void open() {
        host = new GameHost(FreeCellActivity.class);
        g = (FreeCellGame) host.engine.logic;
        GameHost.sleep(300); // what goes home by itself may still be on its way
        host.settle();
    }

    /** Ends the game loop of the last game opened, which would otherwise spin on. */
    @After
    public void leave() {
        if (!host.activity.isDestroyed()) host.finish();
    }

    private FreeCellActivity activity() { return (FreeCellActivity) host.activity; }

    /** Writes freecell_save.dat as the game does; the other cards fill the last columns, low ranks on top. */
    private static void position(int[] free, int[] found, int[]... cols) throws Exception {
        boolean[] used = new boolean[52];
        for (int c : free) if (c >= 0) used[c] = true;
        for (int f : found) for (int id = f - f % 13; f >= 0 && id <= f; id++) used[id] = true;
        ArrayList[] tableau = new ArrayList[8];
        for (int i = 0; i < 8; i++) tableau[i] = new ArrayList<Integer>();
        for (int i = 0; i < cols.length; i++) for (int c : cols[i]) { tableau[i].add(c); used[c] = true; }
        List<Integer> rest = new ArrayList<>();
        for (int id = 0; id < 52; id++) if (!used[id]) rest.add(id);
        rest.sort((a, b) -> a % 13 - b % 13);
        for (int k = 0; k < rest.size(); k++) tableau[cols.length + k % (8 - cols.length)].add(rest.get(k));
        int[] spacing = {27, 27, 27, 27, 27, 27, 27, 27}; // the deal's, 720 px wide
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "freecell_save.dat")))) {
            out.writeObject(free.clone()); // two arrays, as the game writes them
            out.writeObject(found.clone());
            out.writeObject(tableau);
            out.writeObject(spacing);
        }
    }

    private CardSprite card(int id) { return g.cards.get(id); }

    /** A tap on the visible top strip of a card; the pause keeps taps apart from double taps. */
    private void tap(int id) { tapAt(card(id).posX + 25, card(id).posY + 8); }

    private void tapAt(int x, int y) {
        host.tap(x, y);
        GameHost.sleep(300);
    }

    private void doubleTap(int id) {
        int x = card(id).posX + 25, y = card(id).posY + 20;
        for (int i = 0; i < 4; i++) host.touch(i % 2, x, y); // down, up, down, up
        host.settle();
        GameHost.sleep(300);
    }

    private void freeCell(int i) { tapAt(g.freeCellSlots[i].x + 20, g.freeCellSlots[i].y + 20); }

    private int columnX(int col) { return g.columnMargin + g.columnWidth * col; }

    /** Drags a card by its top strip to land a few pixels off (x, y), as a hand does. */
    private void drag(int id, int x, int y) {
        host.drag(card(id).posX + 25, card(id).posY + 8, x + 31, y + 14);
        GameHost.sleep(300);
    }

    private void has(int col, Integer... ids) { assertEquals(Arrays.asList(ids), g.tableau[col]); }

    private String text(int id) { return text(host.activity, id); }

    private static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private int colour() { return ((TextView) host.activity.findViewById(R.id.emptyShower)).getCurrentTextColor(); }

    @Test
    public void newGameDealsAllCardsInEightColumnsAndCountsAPlayedGame() {
        open();
        int played = activity().stats.row;
        host.click(R.id.menu_button);
        host.click(R.id.newgame_button);
        HashSet<Integer> dealt = new HashSet<>();
        for (int col = 0; col < 8; col++) {
            assertEquals(col < 4 ? 7 : 6, g.tableau[col].size());
            assertEquals(g.initialTableau[col], g.tableau[col]);
            dealt.addAll(g.tableau[col]);
        }
        assertEquals(52, dealt.size());
        for (CardSprite c : g.cards) assertTrue(c.faceUp);
        assertEquals(played + 1, activity().stats.row);
        tapAt(360, 800); // a touch on the board hides the menu
        host.screenshot("freecell_new_game");
    }

    @Test
    public void cardsAndRunsMoveByTapAndDragBetweenColumnsFreeCellsAndFoundations() throws Exception {
        // Home: hearts to 5, three aces. Cells J♣ - 7♥ -. Columns K♦ 9♠ 8♥ 7♣ | Q♦ 10♥ | K♠ 6♥ | K♥ Q♥ | empty.
        position(new int[]{49, -1, 6, -1}, new int[]{4, 13, 26, 39},
                new int[]{25, 34, 7, 45}, new int[]{24, 9}, new int[]{38, 5}, new int[]{12, 11}, new int[0]);
        open();
        tap(34); // the run 9♠ 8♥ 7♣ onto 10♥
        tap(9);
        has(1, 24, 9, 34, 7, 45);
        has(0, 25);
        drag(45, g.freeCellSlots[1].x, g.freeCellSlots[1].y); // 7♣ dragged into a free cell
        assertEquals(45, g.freeCells[1]);
        tap(49); // J♣ from its cell onto Q♥
        tap(11);
        assertEquals(-1, g.freeCells[0]);
        has(3, 12, 11, 49);
        drag(7, columnX(4), g.tableauTop); // 8♥ dragged into the empty column
        has(4, 7);
        doubleTap(5); // a double tap sends 6♥ home
        assertEquals(5, g.foundations[0]);
        tap(6); // 7♥ from its cell home
        tapAt(g.foundationSlots[0].x + 20, g.foundationSlots[0].y + 20);
        assertEquals(6, g.foundations[0]);
        drag(7, g.foundationSlots[0].x, g.foundationSlots[0].y); // 8♥ dragged home
        assertEquals(7, g.foundations[0]);
        tap(45); // 7♣ from its cell into the empty column
        tapAt(columnX(4) + 25, g.tableauTop + 20);
        has(4, 45);
        assertEquals(-1, g.freeCells[1]);
        host.screenshot("freecell_moves_after");
    }

    @Test
    public void aTapMadeWhileCardsFlyIsTakenWhenTheyLand() throws Exception {
        position(NONE, new int[]{4, 13, 26, 39}, new int[]{25, 34, 7, 45}, new int[]{24, 9}, new int[]{38, 5});
        open();
        tap(34);
        int[] at = {card(9).posX + 25, card(9).posY + 8, card(5).posX + 25, card(5).posY + 8};
        for (int i = 0; i < 4; i++) host.touch(i % 2, at[i / 2 * 2], at[i / 2 * 2 + 1]); // 10♥, then 6♥ as the run flies
        host.settle();
        GameHost.sleep(300);
        tapAt(g.foundationSlots[0].x + 20, g.foundationSlots[0].y + 20); // 6♥ home, had it not gone already
        has(1, 24, 9, 34, 7, 45);
        assertEquals(5, g.foundations[0]);
    }

    @Test
    public void illegalMovesPutTheCardsBackAndATooLongRunBlinksItsCounterAWhile() throws Exception {
        // All four free cells taken and no empty column: a run may hold one card. 9♦ 8♣ | 10♠.
        position(new int[]{51, 50, 36, 48}, NONE, new int[]{12, 21, 46}, new int[]{11, 35});
        open();
        assertEquals("1", text(R.id.emptyShower));
        tap(46); // 8♣ onto 10♠: wrong rank
        tap(35);
        has(0, 12, 21, 46);
        int x = card(21).posX, y = card(21).posY;
        Set<Integer> colours = ConcurrentHashMap.newKeySet();
        Thread sampler = new Thread(() -> { // the counter's colours while the move is made
            for (int i = 0; i < 150; i++, GameHost.sleep(20)) colours.add(colour());
        });
        sampler.start();
        drag(21, columnX(1), card(35).posY + g.spacing); // the run 9♦ 8♣ onto 10♠: too long
        has(0, 12, 21, 46);
        has(1, 11, 35);
        assertEquals(x, card(21).posX);
        assertEquals(y, card(21).posY);
        assertTrue(colours.contains(Color.RED));
        blinksAWhile();
        tap(21); // the same run refused twice in a row by taps
        tap(35);
        tap(21);
        tap(35);
        has(0, 12, 21, 46);
        blinksAWhile();
    }

    /** Within three seconds the run limit's counter has stopped blinking, white. */
    private void blinksAWhile() {
        GameHost.sleep(3000);
        GameHost.idle();
        int count = g.moveCounter.score;
        GameHost.sleep(400);
        GameHost.idle();
        assertEquals(count, g.moveCounter.score);
        assertEquals(Color.WHITE, colour());
    }

    @Test
    public void safeCardsGoHomeByThemselvesAndTheCountersShowTheRunLimits() throws Exception {
        // A♠ K♣ | K♥ 2♠ | Q♥ 3♠; the other cards fill the last five columns.
        position(NONE, NONE, new int[]{26, 51}, new int[]{12, 27}, new int[]{11, 28});
        open();
        assertEquals("5", text(R.id.emptyShower)); // 4 cells + 1
        assertEquals("0", text(R.id.fullShower)); // no empty column
        tap(51);
        freeCell(0); // K♣ aside: A♠, then 2♠ go home
        assertEquals(27, g.foundations[0]);
        has(0);
        has(2, 11, 28); // 3♠ is not yet safe
        assertEquals("8", text(R.id.emptyShower)); // 3 cells + 1, doubled by the empty column
        assertEquals("4", text(R.id.fullShower)); // into the empty column
        tap(28);
        freeCell(1);
        assertEquals("6", text(R.id.emptyShower));
        assertEquals("3", text(R.id.fullShower));
        host.screenshot("freecell_counters");
    }

    @Test
    public void undoTakesBackEachKindOfMoveAndRetryDealsTheSameGameAgain() throws Exception {
        // As in the moves test, without cells: K♦ 9♠ 8♥ 7♣ | Q♦ 10♥ | K♠ 6♥.
        position(NONE, new int[]{4, 13, 26, 39}, new int[]{25, 34, 7, 45}, new int[]{24, 9}, new int[]{38, 5});
        open();
        int x = card(34).posX, y = card(34).posY;
        tap(34);
        tap(9); // a run onto a column
        doubleTap(5); // a card home
        tap(45);
        freeCell(0); // a card into a free cell
        assertEquals(45, g.freeCells[0]);
        host.click(R.id.undo_button);
        assertEquals(-1, g.freeCells[0]);
        has(1, 24, 9, 34, 7, 45);
        host.click(R.id.undo_button);
        assertEquals(4, g.foundations[0]);
        has(2, 38, 5); // and it stays: after an undo nothing goes home by itself
        host.click(R.id.undo_button);
        has(0, 25, 34, 7, 45);
        has(1, 24, 9);
        assertEquals(x, card(34).posX);
        assertEquals(y, card(34).posY);
        host.click(R.id.menu_button);
        host.click(R.id.newgame_button);
        tapAt(360, 800);
        int bottom = (Integer) g.tableau[0].get(g.tableau[0].size() - 1);
        tap(bottom);
        freeCell(1);
        host.click(R.id.menu_button);
        host.click(R.id.retry_button);
        assertEquals(Arrays.toString(g.initialTableau), Arrays.toString(g.tableau));
        assertArrayEquals(NONE, g.freeCells);
        assertArrayEquals(NONE, g.foundations);
    }

    @Test
    public void fourKingsHomeWinShowsTheMessageAndCountsTheWin() throws Exception {
        // Everything home but Q♣ under K♣.
        position(NONE, new int[]{12, 25, 38, 49}, new int[]{50, 51});
        open();
        int won = activity().stats.col;
        tap(51);
        freeCell(0); // K♣ aside frees Q♣; both then go home
        assertArrayEquals(new int[]{12, 25, 38, 51}, g.foundations);
        assertEquals(7, g.messageBox.state);
        assertEquals(won + 1, activity().stats.col);
        host.screenshot("freecell_win");
    }

    @Test
    public void statisticsScreenShowsPlayedWonAndPercentKeptAcrossARestart() throws Exception {
        open(); // no saved game: a deal, played 1
        host.finish();
        position(NONE, new int[]{12, 25, 38, 49}, new int[]{50, 51});
        open();
        tap(51);
        freeCell(0); // a win
        host.finish();
        open(); // the won game is not restored: a new deal, played 2
        host.click(R.id.menu_button);
        host.click(R.id.statistic_button);
        FreeCellStatisticsActivity stats = Robolectric.buildActivity(FreeCellStatisticsActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        assertEquals("Played: 2", text(stats, R.id.played_text));
        assertEquals("Won: 1", text(stats, R.id.won_text1));
        assertEquals("Won: 50%", text(stats, R.id.won_text2));
        GameHost.screenshot(stats, "freecell_statistics");
    }

    @Test
    public void leavingAndComingBackRestoresTheSamePosition() {
        open();
        int bottom = (Integer) g.tableau[7].get(g.tableau[7].size() - 1);
        tap(bottom);
        freeCell(3);
        int[] free = g.freeCells.clone(), found = g.foundations.clone();
        String cols = Arrays.toString(g.tableau);
        int played = activity().stats.row;
        host.finish();
        File dir = host.activity.getFilesDir();
        assertTrue(new File(dir, "freecell_save.dat").exists());
        assertTrue(new File(dir, "freecell.png").exists());
        open();
        assertArrayEquals(free, g.freeCells);
        assertArrayEquals(found, g.foundations);
        assertEquals(cols, Arrays.toString(g.tableau));
        assertEquals(g.freeCellSlots[3].x, card(free[3]).posX);
        assertEquals(played, activity().stats.row);
        host.screenshot("freecell_after_coming_back");
    }
}

