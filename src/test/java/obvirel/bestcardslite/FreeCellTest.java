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
    private GameHost host;
    private FreeCellGame g;

    private void open() {
        host = new GameHost(FreeCellActivity.class);
        g = (FreeCellGame) host.engine.logic;
    }

    private FreeCellActivity activity() { return (FreeCellActivity) host.activity; }

    /** Writes freecell_save.dat as the game saves it; cards in no pile fill the null columns, lowest ranks on top. */
    private static void position(int[] free, int[] found, int[]... cols) throws Exception {
        boolean[] used = new boolean[52];
        for (int c : free) if (c >= 0) used[c] = true;
        for (int f : found) for (int id = f - f % 13; f >= 0 && id <= f; id++) used[id] = true;
        ArrayList[] tableau = new ArrayList[8];
        List<Integer> fillers = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            tableau[i] = new ArrayList<Integer>();
            if (i < cols.length && cols[i] != null) for (int c : cols[i]) { tableau[i].add(c); used[c] = true; }
            else fillers.add(i);
        }
        List<Integer> rest = new ArrayList<>();
        for (int id = 0; id < 52; id++) if (!used[id]) rest.add(id);
        rest.sort((a, b) -> a % 13 - b % 13);
        for (int k = 0; k < rest.size(); k++) tableau[fillers.get(k % fillers.size())].add(rest.get(k));
        int[] spacing = new int[8];
        Arrays.fill(spacing, 27); // the deal's spacing on the 720-px-wide test screen
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "freecell_save.dat")))) {
            out.writeObject(free);
            out.writeObject(found);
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
        host.touch(0, x, y);
        host.touch(1, x, y);
        host.touch(0, x, y);
        host.touch(1, x, y);
        host.settle();
        GameHost.sleep(300);
    }

    private void freeCell(int i) { tapAt(g.freeCellSlots[i].x + 20, g.freeCellSlots[i].y + 20); }

    private void foundation(int i) { tapAt(g.foundationSlots[i].x + 20, g.foundationSlots[i].y + 20); }

    private int columnX(int col) { return g.columnMargin + g.columnWidth * col; }

    /** Drags a card by its top strip so that its top left lands near (x, y), a few pixels off as a hand drops it. */
    private void drag(int id, int x, int y) {
        host.drag(card(id).posX + 25, card(id).posY + 8, x + 31, y + 14);
        GameHost.sleep(300);
    }

    private List<Integer> column(int col) { return new ArrayList<Integer>(g.tableau[col]); }

    private String text(int id) { return ((TextView) host.activity.findViewById(id)).getText().toString(); }

    /** Stops the game loop after a whole frame, saves the screen, starts the loop again. */
    private void shot(String name) {
        host.engine.running = false;
        GameHost.sleep(200);
        host.screenshot(name);
        host.engine.running = true;
        new Thread(host.engine).start();
    }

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
        shot("freecell_new_game");
    }

    @Test
    public void cardsAndRunsMoveByTapAndDragBetweenColumnsFreeCellsAndFoundations() throws Exception {
        // Foundations 5 of hearts and three aces; K♦ 9♠ 8♥ 7♣ | Q♦ 10♥ | K♠ 6♥ | K♥ Q♥ | empty; cells J♣, -, 7♥, -.
        position(new int[]{49, -1, 6, -1}, new int[]{4, 13, 26, 39},
                new int[]{25, 34, 7, 45}, new int[]{24, 9}, new int[]{38, 5}, new int[]{12, 11}, new int[0]);
        open();
        shot("freecell_moves_before");
        tap(34);                                  // the run 9♠ 8♥ 7♣ ...
        tap(9);                                   // ... onto 10♥
        assertEquals(Arrays.asList(24, 9, 34, 7, 45), column(1));
        assertEquals(Arrays.asList(25), column(0));
        drag(45, g.freeCellSlots[1].x, g.freeCellSlots[1].y);  // 7♣ dragged into a free cell
        assertEquals(45, g.freeCells[1]);
        tap(49);                                  // J♣ out of its free cell ...
        tap(11);                                  // ... onto Q♥
        assertEquals(-1, g.freeCells[0]);
        assertEquals(Arrays.asList(12, 11, 49), column(3));
        drag(7, columnX(4), g.tableauTop);        // 8♥ dragged into the empty column
        assertEquals(Arrays.asList(7), column(4));
        doubleTap(5);                             // a double tap sends 6♥ home
        assertEquals(5, g.foundations[0]);
        tap(6);                                   // 7♥ from its free cell ...
        foundation(0);                            // ... onto its foundation
        assertEquals(6, g.foundations[0]);
        drag(7, g.foundationSlots[0].x, g.foundationSlots[0].y);  // 8♥ dragged home
        assertEquals(7, g.foundations[0]);
        tap(45);                                  // 7♣ from its free cell ...
        tapAt(columnX(4) + 25, g.tableauTop + 20); // ... into the empty column
        assertEquals(Arrays.asList(45), column(4));
        assertEquals(-1, g.freeCells[1]);
        shot("freecell_moves_after");
    }

    @Test
    public void illegalMovesPutTheCardsBackAndATooLongRunBlinksItsCounterAWhile() throws Exception {
        // All four free cells taken and no empty column: a run may hold one card. 9♦ 8♣ | 10♠.
        position(new int[]{51, 50, 36, 48}, new int[]{-1, -1, -1, -1}, new int[]{12, 21, 46}, new int[]{11, 35});
        open();
        assertEquals("1", text(R.id.emptyShower));
        tap(46);                                  // 8♣ onto 10♠: wrong rank
        tap(35);
        assertEquals(Arrays.asList(12, 21, 46), column(0));
        int x = card(21).posX, y = card(21).posY;
        drag(21, columnX(1), card(35).posY + g.spacing);  // the run 9♦ 8♣ onto 10♠: too long
        assertEquals(Arrays.asList(12, 21, 46), column(0));
        assertEquals(Arrays.asList(11, 35), column(1));
        assertEquals(x, card(21).posX);
        assertEquals(y, card(21).posY);
        assertTrue(blinksAWhile().contains(Color.RED));
        tap(21);                                  // the same run refused twice in a row by taps
        tap(35);
        tap(21);
        tap(35);
        assertEquals(Arrays.asList(12, 21, 46), column(0));
        blinksAWhile();
    }

    /** The colours of the run limit's counter over three seconds; by then it has stopped, white. */
    private HashSet<Integer> blinksAWhile() {
        HashSet<Integer> colours = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            GameHost.sleep(100);
            GameHost.idle();
            colours.add(((TextView) host.activity.findViewById(R.id.emptyShower)).getCurrentTextColor());
        }
        int count = g.moveCounter.score;
        GameHost.sleep(400);
        GameHost.idle();
        assertEquals(count, g.moveCounter.score);
        assertEquals(Color.WHITE, ((TextView) host.activity.findViewById(R.id.emptyShower)).getCurrentTextColor());
        return colours;
    }

    @Test
    public void safeCardsGoHomeByThemselvesAndTheCountersShowTheRunLimits() throws Exception {
        // A♠ alone | K♥ 2♠ | Q♥ 3♠; the other cards fill the last five columns.
        position(new int[]{-1, -1, -1, -1}, new int[]{-1, -1, -1, -1}, new int[]{26}, new int[]{12, 27}, new int[]{11, 28});
        open();
        assertEquals(27, g.foundations[0]);
        assertEquals(Arrays.asList(11, 28), column(2));  // 3♠ is not yet safe
        assertEquals("10", text(R.id.emptyShower));       // 4 cells + 1, doubled by the empty column
        assertEquals("5", text(R.id.fullShower));         // into the empty column
        tap(28);
        freeCell(0);
        assertEquals(28, g.freeCells[0]);
        assertEquals("8", text(R.id.emptyShower));
        assertEquals("4", text(R.id.fullShower));
        shot("freecell_counters");
    }

    @Test
    public void undoTakesBackEachKindOfMoveAndRetryDealsTheSameGameAgain() throws Exception {
        // As in the moves test: K♦ 9♠ 8♥ 7♣ | Q♦ 10♥ | K♠ 6♥, hearts home up to the 5.
        position(new int[]{-1, -1, -1, -1}, new int[]{4, 13, 26, 39}, new int[]{25, 34, 7, 45}, new int[]{24, 9}, new int[]{38, 5});
        open();
        int x = card(34).posX, y = card(34).posY;
        tap(34);
        tap(9);                                   // a run onto a column
        doubleTap(5);                             // a card home
        tap(45);
        freeCell(0);                              // a card into a free cell
        assertEquals(45, g.freeCells[0]);
        host.click(R.id.undo_button);
        assertEquals(-1, g.freeCells[0]);
        assertEquals(Arrays.asList(24, 9, 34, 7, 45), column(1));
        host.click(R.id.undo_button);
        assertEquals(4, g.foundations[0]);
        assertEquals(Arrays.asList(38, 5), column(2));  // and it stays: after an undo nothing goes home by itself
        host.click(R.id.undo_button);
        assertEquals(Arrays.asList(25, 34, 7, 45), column(0));
        assertEquals(Arrays.asList(24, 9), column(1));
        assertEquals(x, card(34).posX);
        assertEquals(y, card(34).posY);
        assertEquals(y + 2 * g.spacing, card(45).posY);
        host.click(R.id.menu_button);
        host.click(R.id.newgame_button);
        tapAt(360, 800);
        int bottom = (Integer) g.tableau[0].get(g.tableau[0].size() - 1);
        tap(bottom);
        freeCell(1);
        host.click(R.id.menu_button);
        host.click(R.id.retry_button);
        for (int i = 0; i < 8; i++) assertEquals(g.initialTableau[i], g.tableau[i]);
        assertArrayEquals(new int[]{-1, -1, -1, -1}, g.freeCells);
        assertArrayEquals(new int[]{-1, -1, -1, -1}, g.foundations);
    }

    @Test
    public void fourKingsHomeWinShowsTheMessageAndCountsTheWin() throws Exception {
        // Everything home but Q♣ under K♣.
        position(new int[]{-1, -1, -1, -1}, new int[]{12, 25, 38, 49}, new int[]{50, 51});
        open();
        int won = activity().stats.col;
        tap(51);
        freeCell(0);                              // K♣ aside frees Q♣; both then go home
        assertArrayEquals(new int[]{12, 25, 38, 51}, g.foundations);
        assertEquals(7, g.effects.state);
        assertEquals(won + 1, activity().stats.col);
        shot("freecell_win");
    }

    @Test
    public void statisticsScreenShowsPlayedWonAndPercentKeptAcrossARestart() throws Exception {
        open();                                   // no saved game: a deal, played 1
        host.finish();
        position(new int[]{-1, -1, -1, -1}, new int[]{12, 25, 38, 50}, new int[]{51});
        open();                                   // K♣ goes home by itself: won 1
        host.finish();
        open();                                   // the won game is not restored: a new deal, played 2
        host.click(R.id.menu_button);
        host.click(R.id.statistic_button);
        FreeCellStatisticsActivity stats = Robolectric.buildActivity(FreeCellStatisticsActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        assertEquals("Played: 2", ((TextView) stats.findViewById(R.id.played_text)).getText().toString());
        assertEquals("Won: 1", ((TextView) stats.findViewById(R.id.won_text1)).getText().toString());
        assertEquals("Won: 50%", ((TextView) stats.findViewById(R.id.won_text2)).getText().toString());
        GameHost.screenshot(stats, "freecell_statistics");
    }

    @Test
    public void leavingAndComingBackRestoresTheSamePosition() {
        open();
        int bottom = (Integer) g.tableau[7].get(g.tableau[7].size() - 1);
        tap(bottom);
        freeCell(3);
        shot("freecell_before_leaving");
        int[] free = g.freeCells.clone(), found = g.foundations.clone();
        List<List<Integer>> cols = new ArrayList<>();
        for (int i = 0; i < 8; i++) cols.add(column(i));
        int played = activity().stats.row;
        host.finish();
        File dir = host.activity.getFilesDir();
        assertTrue(new File(dir, "freecell_save.dat").exists());
        assertTrue(new File(dir, "freecell.png").exists());
        open();
        assertArrayEquals(free, g.freeCells);
        assertArrayEquals(found, g.foundations);
        for (int i = 0; i < 8; i++) assertEquals(cols.get(i), column(i));
        assertEquals(g.freeCellSlots[3].x, card(free[3]).posX);
        assertEquals(played, activity().stats.row);
        shot("freecell_after_coming_back");
    }
}

