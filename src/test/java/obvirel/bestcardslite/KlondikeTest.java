/*
 * Robolectric tests that run KlondikeActivity through GameHost and check its logic, statistics and
 * settings screens by tapping, dragging and clicking as a player would. Most tests first write
 * klondike.dat and klondike_save.dat into the app's files directory with save or position, so
 * start must come after those writes for the game to open on the chosen position. The tap helpers
 * pause before each touch and let the host settle after it, so separate taps are not read as a
 * double tap and every assertion sees the game after its animations. Outcomes are checked by
 * reading the game's columns, stock, waste bounds, foundation tops and score fields directly.
 */
package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import app.cards.CardSprite;
import app.cards.KlondikeGame;
import app.cards.KlondikeStatistics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KlondikeTest {
    /**
     * Both are replaced on every call to start, so a test that finishes and starts again reads the
     * new activity's game through the same fields.
     */
    GameHost h;
    KlondikeGame g;

    /**
     * Arrays.asList alone gives a fixed-size list; the copy is a plain ArrayList, used both as the
     * settings written to the save files and as expected column contents in assertEquals.
     */
    static ArrayList<Integer> list(Integer... v) { return new ArrayList<>(Arrays.asList(v)); }

    /**
     * The files land in the application's files directory, the same one the activity's getFilesDir
     * returns, so the game finds them when it starts.
     */
    static ObjectOutputStream out(String f) throws Exception {
        return new ObjectOutputStream(new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), f)));
    }

    /** Writes klondike.dat and klondike_save.dat in the order KlondikeGame.saveGame writes it. */
    static void save(ArrayList<Integer> set, int[] stock, int size, int ws, int[] found, int[][] cols, long secs, int score) throws Exception {
        // Each column list holds the decoded ids and hidden counts how many of them are face down.
        ArrayList[] c = new ArrayList[7];
        int[] hidden = new int[7], gap = new int[7];
        Arrays.fill(gap, 27);
        for (int i = 0; i < 7; i++) {
            c[i] = new ArrayList<Integer>();
            // A negative id marks a face-down card: ~id gives the id back and adds one to the
            // hidden count, e.g. {~16, ~43, 7} is written as [16, 43, 7] with 2 hidden.
            for (int id : cols[i]) { c[i].add(id < 0 ? ~id : id); hidden[i] += id < 0 ? 1 : 0; }
        }
        // klondike.dat carries only the settings list followed by a null.
        try (ObjectOutputStream o = out("klondike.dat")) { o.writeObject(set); o.writeObject(null); }
        try (ObjectOutputStream o = out("klondike_save.dat")) {
            o.writeObject(set);
            // The fourth int is ws + first setting - 1; callers pass ws as minus the first
            // setting, so it always comes out -1 (3 and -3 give -1), the empty waste the tests
            // expect before a draw.
            o.writeInt(set.get(0)); o.writeInt(size); o.writeInt(ws); o.writeInt(ws + set.get(0) - 1);
            // copyOf pads a shorter stock with zeros up to 24 entries; the count in use travels
            // separately as size, e.g. 3 in the recycle test.
            o.writeObject(Arrays.copyOf(stock, 24)); o.writeObject(found); o.writeObject(c); o.writeObject(hidden);
            // The two booleans come from whether the third and fourth settings are positive.
            o.writeObject(gap); o.writeLong(secs); o.writeInt(score); o.writeInt(set.get(1)); o.writeBoolean(set.get(2) > 0);
            o.writeBoolean(set.get(3) > 0); o.writeInt(1); o.writeBoolean(false);
        }
    }

    /** A position in play: hearts up to 5, the other aces out; ~id is a face-down card. */
    static void position(ArrayList<Integer> set, long secs, int score) throws Exception {
        // The 24 stock ids, the 20 column cards and the 8 foundation cards (five hearts, three
        // aces) make 52; column 2 is left empty and serves as the drop target at 255,300 in the
        // move tests.
        save(set, new int[] {31, 14, 8, 9, 10, 11, 12, 17, 19, 20, 21, 22, 23, 24, 29, 30, 33, 34, 35, 36, 38, 49, 50, 51},
                24, -set.get(0), new int[] {4, 13, 26, 39}, new int[][] {{~16, ~43, 7}, {~27, ~44, 32}, {},
                        {~40, ~45, 25, 37}, {~15, ~46, 5}, {~28, ~47, 18}, {~41, ~42, ~48, 6}}, secs, score);
    }

    /**
     * Call only after any save or position, since the activity reads the files when it is created.
     */
    void start() { h = new GameHost(KlondikeActivity.class); g = (KlondikeGame) h.engine.logic; }

    CardSprite card(int id) { return (CardSprite) g.cards.get(id); }
    /**
     * The touch point is 25 px in and 5 px down from the card's corner; the 300 ms pause keeps
     * this tap apart from the previous one.
     */
    void tapCard(int id) { GameHost.sleep(300); h.tap(card(id).posX + 25, card(id).posY + 5); calm(); }
    void tapStock() { GameHost.sleep(300); h.tap(40, 40); calm(); }
    // an auto-play may start just as the last animation ends
    void calm() { GameHost.sleep(100); h.settle(); }
    /**
     * Unlike tapCard, the two presses follow each other with no pause, which is what makes them a
     * double tap.
     */
    void doubleTap(int id) {
        GameHost.sleep(300);
        int x = card(id).posX + 25, y = card(id).posY + 5;
        for (int i = 0; i < 2; i++) { h.touch(MotionEvent.ACTION_DOWN, x, y); h.touch(MotionEvent.ACTION_UP, x, y); }
        calm();
    }
    /**
     * Checks all 24 stock slots, so it suits only positions with a full stock.
     */
    void wasteUp(boolean up) { for (int s = 0; s < 24; s++) assertEquals(up, card(g.stock[s]).faceUp); }
    int last(int col) { return (Integer) g.columns[col].get(g.columns[col].size() - 1); }
    /**
     * Statistics are kept per variant slot: the tests expect slot 2 for the default settings and
     * for (3, 1, ...) and slot 3 after choosing Vegas with a three-card deal.
     */
    KlondikeStatistics stats() { return ((KlondikeActivity) h.activity).statistics; }
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void newGameDealsSevenColumnsCountsItAndRetryReplaysIt() {
        start();
        h.screenshot("klondike_deal");
        int dealt = 0;
        // A foundation whose top is f holds f's rank + 1 cards and a negative top means empty;
        // adding the column sizes must give 28 = 1 + 2 + ... + 7.
        for (int f : g.foundationTop) dealt += f < 0 ? 0 : card(f).rank + 1;
        for (int c = 0; c < 7; c++) {
            dealt += g.columns[c].size();
            if (g.columns[c].isEmpty()) continue;
            assertEquals(g.columns[c].size() - 1, g.hiddenCount[c]);
            assertTrue(card(last(c)).faceUp);
        }
        assertEquals(28, dealt);
        assertEquals(24, g.stockSize);
        assertEquals(1, stats().played[2]);
        // Cloned before drawing, so the replayed deal can be compared with the stock order as
        // first dealt.
        int[] deck = g.stock.clone();
        tapStock();
        tapStock();
        h.click(R.id.menu_button);
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.retry_button).getVisibility());
        h.click(R.id.retry_button);
        assertEquals(-1, g.wasteEnd);
        assertArrayEquals(deck, g.stock);
        assertFalse(card(deck[0]).faceUp);
        // Retry counts as another game played, and New game as a third.
        assertEquals(2, stats().played[2]);
        h.click(R.id.newgame_button);
        assertEquals(3, stats().played[2]);
        h.finish();
    }

    @Test
    public void stockTurnsOneOrThreeCardsAndTheEmptyStockTurnsTheWasteBack() throws Exception {
        // Drawing three at a time, 8 taps turn all 24 cards, leaving the last three shown in slots
        // 21 to 23.
        position(list(3, 0, 0, 1), 0, 0);
        start();
        for (int i = 0; i < 8; i++) tapStock();
        assertEquals(21, g.wasteStart);
        assertEquals(23, g.wasteEnd);
        wasteUp(true);
        h.screenshot("klondike_waste");
        // A ninth tap on the empty stock turns the whole waste back face down.
        tapStock();
        assertEquals(-1, g.wasteEnd);
        wasteUp(false);
        h.click(R.id.undo_button);
        assertEquals(23, g.wasteEnd);
        wasteUp(true);
        // Remembered so the undo can be checked to put 51 back exactly where it lay in the waste.
        int x = card(51).posX;
        tapCard(51);
        h.tap(255, 300);
        assertEquals(list(51), g.columns[2]);
        assertEquals(22, g.wasteEnd);
        h.click(R.id.undo_button);
        assertEquals(51, g.stock[g.wasteEnd]);
        assertEquals(x, card(51).posX);
        h.finish();
    }

    @Test
    public void anUndoneRecycleGivesNoExtraPassInVegas() throws Exception {
        // Vegas with a three-card deal: three stock cards, four foundations near full and 51 alone
        // in column 0.
        save(list(3, 2, 1, 1), new int[] {48, 49, 50}, 3, -3, new int[] {12, 25, 38, 47}, new int[][] {{51}, {}, {}, {}, {}, {}, {}}, 0, 0);
        start();
        tapStock();
        tapStock();
        h.click(R.id.undo_button);
        // three passes in all: the undone recycle takes none
        for (int i = 0; i < 5; i++) tapStock();
        // Under three passes the five taps recycle, draw, recycle, draw and then find no pass
        // left, so the waste still ends at index 2.
        assertEquals(2, g.wasteEnd);
        h.finish();
    }

    @Test
    public void cardsMoveByTapDragAndDoubleTapAndAnIllegalMoveGoesBack() throws Exception {
        position(list(1, 1, 1, 1), 0, 0);
        start();
        // Moving 32 from column 1 onto 7 exposes 44, which must turn face up.
        tapCard(32);
        tapCard(7);
        assertEquals(list(16, 43, 7, 32), g.columns[0]);
        assertEquals(list(27, 44), g.columns[1]);
        assertTrue(card(44).faceUp);
        // Dragging 25 carries 37 below it into empty column 2 and exposes 45.
        h.drag(card(25).posX + 25, card(25).posY + 5, 255, 300);
        assertEquals(list(25, 37), g.columns[2]);
        assertTrue(card(45).faceUp);
        doubleTap(5);
        assertEquals(5, g.foundationTop[0]);
        assertEquals(list(15, 46), g.columns[4]);
        assertTrue(card(46).faceUp);
        // The drop at 660,200 is illegal, so 18 must return to its exact coordinates; the next
        // drag onto column 0 is legal.
        int x = card(18).posX, y = card(18).posY;
        h.drag(x + 25, y + 5, 660, 200);
        assertEquals(list(28, 47, 18), g.columns[5]);
        assertTrue(x == card(18).posX && y == card(18).posY);
        h.drag(x + 25, y + 5, 50, 250);
        assertEquals(list(16, 43, 7, 32, 18), g.columns[0]);
        tapStock();
        assertTrue(card(31).faceUp && g.wasteEnd == 0 && card(31).posX == 103);
        tapCard(31);
        tapCard(6);
        assertEquals(31, last(6));
        assertEquals(-1, g.wasteEnd);
        assertEquals(35, g.scoreTracker.score);
        h.screenshot("klondike_moves");
        h.finish();
    }

    @Test
    public void aCardDroppedExactlyOnItsPlaceEndsTheMoveAndTurnsUpTheCardBelow() throws Exception {
        position(list(1, 1, 1, 1), 0, 0);
        start();
        // The grab point is recorded, the tap move shows how far 32 travels, and after the undo a
        // drag by exactly that offset releases the card right on its final place.
        int x = card(32).posX + 25, y = card(32).posY + 5;
        tapCard(32);
        tapCard(7);
        int dx = card(32).posX + 25 - x, dy = card(32).posY + 5 - y;
        h.click(R.id.undo_button);
        h.drag(x, y, x + dx, y + dy);
        assertEquals(list(16, 43, 7, 32), g.columns[0]);
        assertTrue(card(44).faceUp);
        h.screenshot("klondike_exact_drop");
        h.finish();
    }

    @Test
    public void undoTakesBackMovesAndDrawsAndAFoundationCardStaysOnAFoundation() throws Exception {
        position(list(1, 1, 1, 1), 0, 0);
        start();
        // Taps at 460,40 and then at 360,40, the first foundation slot, must leave the score at 0.
        h.tap(460, 40);
        GameHost.sleep(300);
        h.tap(360, 40);
        assertEquals(0, g.scoreTracker.score);
        h.click(R.id.undo_button);
        tapCard(32);
        tapCard(7);
        doubleTap(5);
        tapStock();
        // Three undos take back the draw, the foundation move and the column move in reverse
        // order, turning 31, 44 and 46 face down again and restoring the score.
        for (int i = 0; i < 3; i++) h.click(R.id.undo_button);
        assertEquals(list(16, 43, 7), g.columns[0]);
        assertEquals(list(27, 44, 32), g.columns[1]);
        assertEquals(list(15, 46, 5), g.columns[4]);
        assertArrayEquals(new int[] {4, 13, 26, 39}, g.foundationTop);
        assertFalse(card(44).faceUp || card(46).faceUp || card(31).faceUp);
        assertEquals(-1, g.wasteEnd);
        assertEquals(0, g.scoreTracker.score);
        tapCard(5);
        tapCard(32);
        // Where 5 lies after moving onto column 1, checked again once the foundation move is
        // undone.
        int x = card(5).posX, y = card(5).posY;
        tapCard(32);
        h.tap(360, 40);
        assertEquals(5, g.foundationTop[0]);
        assertEquals(15, g.scoreTracker.score);
        // Undo returns 5 to column 1, where it lay before going to the foundation, not to column 4
        // where it started.
        h.click(R.id.undo_button);
        assertEquals(list(27, 44, 32, 5), g.columns[1]);
        assertTrue(x == card(5).posX && y == card(5).posY);
        doubleTap(5);
        assertEquals(5, g.foundationTop[0]);
        h.finish();
    }

    @Test
    public void scoreFollowsTheSettingAndTheClockShowsMinutesAndSeconds() throws Exception {
        // The fourth setting 0 turns timing off: over 1.5 s the score stays at the saved 20 and
        // the clock is hidden.
        position(list(1, 1, 1, 0), 9, 20);
        start();
        GameHost.sleep(1500);
        GameHost.idle();
        assertEquals(20, g.scoreTracker.score);
        assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.timeShower).getVisibility());
        h.finish();
        // Vegas with 65 saved seconds shows 01:05; the pattern allows for seconds that pass before
        // the check.
        position(list(1, 2, 1, 1), 65, -52);
        start();
        assertTrue(text(h.activity, R.id.timeShower).matches("01:[0-5][0-9]"));
        doubleTap(5);
        // -47 is the saved -52 plus the points for putting 5 on a foundation.
        assertEquals(-47, g.scoreTracker.score);
        h.click(R.id.menu_button);
        h.click(R.id.newgame_button);
        // In Vegas the new game's -52 is added to the running -47, giving -99.
        assertEquals(-99, g.scoreTracker.score);
        assertEquals("-99", text(h.activity, R.id.scoreShower));
        h.finish();
    }

    @Test
    public void allCardsOnTheFoundationsWinAndCountForTheVariant() throws Exception {
        // Everything but 51 is already on the foundations and 51 is the whole stock, so drawing it
        // and double-tapping it wins.
        save(list(3, 1, 1, 1), new int[] {51}, 1, -3, new int[] {12, 25, 38, 50}, new int[7][0], 30, 100);
        start();
        tapStock();
        doubleTap(51);
        assertTrue(g.gameWon);
        h.screenshot("klondike_win");
        GameHost.idle();
        assertEquals(1, stats().won[2]);
        assertEquals(110, stats().bestScore[2]);
        h.finish();
    }

    @Test
    public void settingsAndStatisticsScreensFeedTheNextGameAndSurviveARestart() throws Exception {
        start();
        h.click(R.id.menu_button);
        h.click(R.id.settings_button);
        // The settings screen is started for a result with request code 1, the code passed back
        // below.
        var req = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(1, req.requestCode);
        Activity s = Robolectric.buildActivity(KlondikeSettingsActivity.class, req.intent).setup().get();
        assertTrue(((RadioButton) s.findViewById(R.id.classic_radioButton)).isChecked());
        assertFalse(s.findViewById(R.id.save_score_checkBox).isEnabled());
        s.findViewById(R.id.vegas_radioButton).performClick();
        assertTrue(s.findViewById(R.id.save_score_checkBox).isEnabled());
        s.findViewById(R.id.deal_3_cards_radioButton).performClick();
        s.findViewById(R.id.count_time_checkBox).performClick();
        GameHost.screenshot(s, "klondike_settings");
        s.finish(); // what Back does here
        ((KlondikeActivity) h.activity).onActivityResult(1, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        h.click(R.id.newgame_button);
        // The new game uses the chosen settings: three-card deal, Vegas's -52 stake and no clock.
        assertEquals(3, g.drawCount);
        assertEquals(-52, g.scoreTracker.score);
        assertEquals(1, stats().played[3]);
        assertEquals(View.INVISIBLE, h.activity.findViewById(R.id.timeShower).getVisibility());
        h.finish();
        start();
        // The settings survive a restart: 3 for the three-card deal, 2 for Vegas and 0 for timing
        // off.
        assertEquals(list(3, 2, 1, 0), h.engine.settings);
        h.click(R.id.menu_button);
        h.click(R.id.statistic_button);
        Activity st = Robolectric.buildActivity(KlondikeStatisticsActivity.class, shadowOf(h.activity).getNextStartedActivity()).setup().get();
        assertTrue(((RadioButton) st.findViewById(R.id.vegas_radioButton)).isChecked());
        assertEquals("Played: 1", text(st, R.id.played_text));
        GameHost.screenshot(st, "klondike_statistics");
        st.findViewById(R.id.classic_radioButton).performClick();
        assertEquals("Played: 1", text(st, R.id.played_text));
        h.finish();
    }

    @Test
    public void leavingAndComingBackRestoresThePosition() throws Exception {
        position(list(1, 1, 1, 1), 0, 0);
        start();
        tapCard(32);
        tapCard(7);
        tapStock();
        int score = g.scoreTracker.score;
        h.finish();
        // Finishing leaves a screenshot file behind, along with the save that the next start
        // restores.
        assertTrue(new File(h.activity.getFilesDir(), "klondike.png").exists());
        start();
        h.screenshot("klondike_restored");
        assertEquals(list(16, 43, 7, 32), g.columns[0]);
        assertEquals(0, g.wasteEnd);
        assertTrue(card(31).faceUp && card(44).faceUp);
        assertEquals(score, g.scoreTracker.score);
        h.finish();
    }
}
