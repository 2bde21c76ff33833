/*
 * Robolectric tests that play Yukon and two Russian variants through the activity and its settings
 * and statistics screens. position writes a saved game, which the activity restores when a
 * GameHost is built, so it must run before the host. at, tap, doubleTap and drag find cards by
 * their sprite positions and send touches there. findMove searches the live table for a legal
 * move, and play makes it by two taps. points adds the score to the elapsed seconds, and tests
 * compare that sum before and after a move.
 */
package obvirel.bestcardslite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.cards.CardSprite;
import app.cards.ThreePlayerScores;
import app.cards.YukonTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Card index = suit * 13 + rank (hearts, diamonds, spades, clubs; rank 0 = ace). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YukonTest {
    /**
     * The application's files folder, where the activity keeps yukon_save.dat, yukon.png and
     * yukon.dat.
     */
    static File dir() { return RuntimeEnvironment.getApplication().getFilesDir(); }

    /** Lays a position in yukon_save.dat as the game saves one, for the game to restore. */
    @SuppressWarnings("unchecked")
    static void position(int mode, int[] found, int[][] cols, int[] down, long tick, int score) throws Exception {
        // Each row of cols becomes a list; all seven rows are needed.
        ArrayList<Integer>[] columns = new ArrayList[7];
        for (int i = 0; i < 7; i++) columns[i] = new ArrayList<>(Arrays.stream(cols[i]).boxed().toList());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(), "yukon_save.dat")))) {
            // Written in the order the game reads them: mode, foundation tops, columns, face-down
            // counts, an array of seven 27s, then the tick as a long and the score as an int.
            for (Object o : new Object[] {mode, found, columns, down, new int[] {27, 27, 27, 27, 27, 27, 27}}) out.writeObject(o);
            out.writeLong(tick);
            out.writeInt(score);
        }
    }

    static YukonTable table(GameHost h) { return (YukonTable) h.engine.logic; }

    /** A point on the card's visible strip, after a pause that keeps taps apart. */
    static int[] at(GameHost h, int card) {
        // The 260 ms pause keeps two taps from being read as a double tap. The point (posX + 25,
        // posY + 5) is on the card's top strip, which stays visible when cards overlap.
        GameHost.sleep(260);
        CardSprite s = table(h).cardSprites.get(card);
        return new int[] {s.posX + 25, s.posY + 5};
    }

    static void tap(GameHost h, int card) {
        int[] p = at(h, card);
        h.tap(p[0], p[1]);
    }

    static void doubleTap(GameHost h, int card) {
        int[] p = at(h, card);
        // Two down/up pairs with no pause, read as a double tap; settle then lets the move finish.
        for (int i = 0; i < 2; i++) {
            h.touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
            h.touch(MotionEvent.ACTION_UP, p[0], p[1]);
        }
        h.settle();
    }

    /** Drags a card by its strip so that its top left lands at (x + 7, y + 9). */
    static void drag(GameHost h, int card, int x, int y) {
        int[] p = at(h, card);
        // The grab point lies 25, 5 inside the card, so the drop point plus that offset puts the
        // card's top left at (x + 7, y + 9).
        h.drag(p[0], p[1], x + 25 + 7, y + 5 + 9);
    }

    /** Score plus elapsed seconds (the clock takes a point a second); read with the clock stopped. */
    static long points(GameHost h) {
        // Opening the menu stops the clock. The clock takes one point a second, so score plus
        // lastTick stays the same while time passes.
        h.click(R.id.menu_button);
        return table(h).scoreView.score + table(h).timer.lastTick;
    }

    /** Finds a legal Yukon move in the deal, {card, target column}, that leaves no ace or two on top to play itself. */
    static int[] findMove(YukonTable t) {
        for (int c = 0; c < 52; c++)
            for (int j = 0; j < 7; j++) {
                // For an empty column b is a itself, so a.rank + 1 == b.rank fails and empty
                // columns never match.
                CardSprite a = t.cardSprites.get(c), b = t.columns[j].isEmpty() ? a : t.cardSprites.get(t.columns[j].get(t.columns[j].size() - 1));
                int k = t.columns[a.pileIndex].indexOf(c);
                // Skips a card whose removal would expose an ace or two (rank ≤ 1), which would go
                // to a foundation on its own and change the expected position.
                if (k > 0 && t.cardSprites.get(t.columns[a.pileIndex].get(k - 1)).rank <= 1) continue;
                // A face-up column card that is not already in column j moves onto a card one rank
                // higher of the other colour.
                if (a.pileKind == 1 && a.pileIndex != j && a.faceUp && a.rank + 1 == b.rank && a.color != b.color) return new int[] {c, j};
            }
        return null;
    }

    /** Tap and tap: the card, then the top card of the target column. */
    static void play(GameHost h, int[] move) {
        tap(h, move[0]);
        tap(h, table(h).columns[move[1]].get(table(h).columns[move[1]].size() - 1));
        // The moved card must now be in the target column.
        assertEquals(move[1], table(h).cardSprites.get(move[0]).pileIndex);
    }

    @Test
    public void settingsChoiceReturnsOnBackAndTheNextNewGameUsesIt() {
        GameHost h = new GameHost(YukonActivity.class);
        YukonActivity a = (YukonActivity) h.activity;
        h.click(R.id.menu_button);
        h.click(R.id.settings_button);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        YukonSettingsActivity s = Robolectric.buildActivity(YukonSettingsActivity.class, started.intent).setup().get();
        // Yukon is checked by default; choosing Russian hard returns settings 2.
        assertEquals(R.id.yukon_radioButton, ((RadioGroup) s.findViewById(R.id.modes_radioGroup)).getCheckedRadioButtonId());
        s.findViewById(R.id.rus_hard_radioButton).performClick();
        GameHost.screenshot(s, "yukon_settings");
        s.finish(); // what Back calls on a screen started from the game
        shadowOf(a).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(2, a.settings);
        h.click(R.id.newgame_button);
        assertEquals(2, table(h).settings);
        // Played counts per variant: the Yukon deal at start and the Russian hard new game.
        assertArrayEquals(new int[] {1, 0, 1}, a.statistics.scores);
    }

    @Test
    public void newGameDealsSevenColumnsLowerCardsFaceDownAndCountsAPlayedGame() {
        GameHost h = new GameHost(YukonActivity.class);
        YukonTable t = table(h);
        h.screenshot("yukon_deal");
        boolean[] seen = new boolean[52];
        for (int i = 0; i < 7; i++) {
            // Column 0 holds 1 card and column i holds i + 5, so 1 + 6 + … + 11 = 52.
            assertEquals(i == 0 ? 1 : i + 5, t.startLayout[i].size());
            for (int c : t.startLayout[i]) seen[c] = true;
            // aces and twos on top may already have gone to the foundations
            assertEquals(t.columns[i], t.startLayout[i].subList(0, t.columns[i].size()));
            assertEquals(i, t.hiddenCounts[i]);
            for (int j = 0; j < t.columns[i].size(); j++)
                assertEquals(j >= i, t.cardSprites.get(t.columns[i].get(j)).faceUp);
        }
        for (boolean b : seen) assertTrue(b);
        YukonActivity a = (YukonActivity) h.activity;
        assertEquals(1, a.statistics.scores[0]);
        h.click(R.id.menu_button);
        h.click(R.id.newgame_button);
        assertEquals(2, a.statistics.scores[0]);
    }

    @Test
    public void cardsMoveByTapAndTapDragAndDoubleTapAndAnIllegalDragGoesBack() throws Exception {
        // clubs to 4 on the 4th foundation; columns: -, 8H down KS QH, 5C, 9D down 6C, 3D down 10D 9S, JC, 7H
        position(0, new int[] {-1, -1, -1, 42}, new int[][] {{}, {7, 38, 11}, {43}, {21, 44}, {15, 22, 34}, {49}, {6}},
                new int[] {0, 1, 0, 1, 1, 0, 0}, 0, 500);
        GameHost h = new GameHost(YukonActivity.class);
        YukonTable t = table(h);
        // Tapping 10D and then JC moves 10D together with 9S on it, and turns up 3D.
        tap(h, 22);
        tap(h, 49);
        assertEquals(List.of(49, 22, 34), t.columns[5]);
        assertTrue(t.cardSprites.get(15).faceUp);
        // 7H has no legal target there, so it goes back to (560, 17) in column 6.
        drag(h, 6, 470, 17 + 27 * 3);
        assertEquals(List.of(6), t.columns[6]);
        assertEquals(new Point(560, 17), t.cardSprites.get(6).getPosition());
        // KS with QH fills the empty column 0 and turns up 8H.
        drag(h, 38, 20, 17);
        assertEquals(List.of(38, 11), t.columns[0]);
        assertTrue(t.cardSprites.get(7).faceUp);
        // A double tap sends 5C onto 4C on the foundation; dragging 6C after it turns up 9D.
        doubleTap(h, 43);
        assertEquals(43, t.foundationTops[3]);
        drag(h, 44, t.foundations[3].x, t.foundations[3].y);
        assertEquals(44, t.foundationTops[3]);
        assertTrue(t.cardSprites.get(21).faceUp);
        h.screenshot("yukon_moves");
    }

    @Test
    public void scoreAddsForFoundationAndTurnedUpCardsAndTheClockTicks() throws Exception {
        position(0, new int[] {-1, -1, -1, 42}, new int[][] {{21, 43}, {}, {}, {}, {}, {}, {}},
                new int[] {1, 0, 0, 0, 0, 0, 0}, 65, 500);
        GameHost h = new GameHost(YukonActivity.class);
        YukonTable t = table(h);
        long before = points(h);
        // A tap on the table closes the menu that points opened before the move.
        h.tap(300, 900);
        tap(h, 43);
        GameHost.sleep(260);
        h.tap(t.foundations[3].x + 20, t.foundations[3].y + 20);
        assertEquals(43, t.foundationTops[3]);
        GameHost.sleep(2100);
        // 5C to the foundation scores 125 and turning up 9D scores 250; the time that passes
        // leaves the sum unchanged.
        assertEquals(before + 125 + 250, points(h));
        assertTrue(t.timer.lastTick >= 67);
        // The clock shows minutes and seconds: a tick of 67 shows 01:07.
        assertEquals(String.format("%02d:%02d", t.timer.lastTick / 60, t.timer.lastTick % 60), text(h.activity, R.id.timeShower));
        assertEquals(String.valueOf(t.scoreView.score), text(h.activity, R.id.scoreShower));
        h.screenshot("yukon_score");
    }

    @Test
    public void undoTakesBackTheMoveAndRetryDealsTheSameCards() {
        GameHost h = new GameHost(YukonActivity.class);
        YukonTable t = table(h);
        int[] move;
        // New games are dealt until one has a move, with a tap on the table after each.
        while ((move = findMove(t)) == null) {
            h.click(R.id.menu_button);
            h.click(R.id.newgame_button);
            h.tap(700, 900);
        }
        ArrayList<Integer>[] before = Arrays.stream(t.columns).map(ArrayList::new).toArray(ArrayList[]::new);
        long points = points(h);
        h.tap(700, 900);
        int from = t.cardSprites.get(move[0]).pileIndex;
        // The move turns a card up only if the moved card is the lowest face-up one and has
        // face-down cards under it; that earns 250.
        boolean turnsUp = t.columns[from].indexOf(move[0]) == t.hiddenCounts[from] && t.hiddenCounts[from] > 0;
        play(h, move);
        assertEquals(points + (turnsUp ? 250 : 0), points(h));
        h.tap(700, 900);
        h.click(R.id.undo_button);
        assertArrayEquals(before, t.columns);
        // undo takes back the move's points and 50 more
        assertEquals(points - 50, points(h));
        assertEquals(View.VISIBLE, h.activity.findViewById(R.id.retry_button).getVisibility());
        h.click(R.id.retry_button);
        // Retry deals the start layout again, resets the score and counts another game played.
        for (int i = 0; i < 7; i++) assertEquals(t.startLayout[i], t.columns[i]);
        assertEquals(0, t.scoreView.score);
        assertEquals(2, ((YukonActivity) h.activity).statistics.scores[0]);
    }

    @Test
    public void theLastCardOnTheFoundationsWinsAndCountsItsScore() throws Exception {
        // Mode 1, with three foundations up to their king, the fourth at QC, and KC alone in
        // column 3.
        position(1, new int[] {12, 25, 38, 50}, new int[][] {{}, {}, {}, {51}, {}, {}, {}},
                new int[7], 0, 1000);
        GameHost h = new GameHost(YukonActivity.class);
        YukonTable t = table(h);
        doubleTap(h, 51);
        long tick = t.timer.lastTick;
        GameHost.sleep(1100);
        // The win stops the clock, so the tick does not change during the 1.1 s pause.
        assertEquals(tick, t.timer.lastTick);
        // the win score: the score shown less 25 a second
        assertEquals(1000 + 125 - tick - 25 * tick, t.scoreView.score);
        assertEquals("You win!", t.statusPanel.text);
        ThreePlayerScores s = ((YukonActivity) h.activity).statistics;
        // One win and its score are stored as the best score for variant 1.
        assertEquals(1, s.bids[1]);
        assertEquals(t.scoreView.score, s.tricks[1]);
        h.screenshot("yukon_win");
    }

    @Test
    public void aKingDroppedExactlyOnTheLastFoundationWinsAndIsDrawnThere() throws Exception {
        position(1, new int[] {12, 25, 38, 50}, new int[][] {{}, {}, {}, {51}, {}, {}, {}},
                new int[7], 0, 1000);
        GameHost h = new GameHost(YukonActivity.class);
        YukonTable t = table(h);
        int[] p = at(h, 51);
        CardSprite king = t.cardSprites.get(51);
        // The drop point is moved by the gap between the foundation and the king, so the king's
        // top left lands exactly on the foundation.
        h.drag(p[0], p[1], p[0] + t.foundations[3].x - king.posX, p[1] + t.foundations[3].y - king.posY);
        assertEquals("You win!", t.statusPanel.text);
        h.tap(700, 900);
        // After a tap the king is drawn at the foundation's corner.
        assertEquals(new Point(t.foundations[3].x, t.foundations[3].y), king.getPosition());
        h.screenshot("yukon_exact_drop_win");
    }

    @Test
    public void statisticsShowPlayedWonPercentAndBestScorePerVariant() throws Exception {
        ThreePlayerScores s = new ThreePlayerScores();
        s.scores[0] = 4;
        s.scores[1] = 2;
        s.bids[0] = s.bids[1] = 1;
        // Yukon: 4 played, 1 won, best score 900; Russian easy: 2 played, 1 won, no best score.
        s.tricks[0] = 900;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(), "yukon.dat")))) {
            out.writeObject(0);
            out.writeObject(s);
        }
        GameHost h = new GameHost(YukonActivity.class);
        h.click(R.id.menu_button);
        h.click(R.id.statistic_button);
        Activity st = Robolectric.buildActivity(YukonStatisticsActivity.class, shadowOf(h.activity).getNextStartedActivity()).setup().get();
        // Five played: the four stored plus the deal made when the activity starts; 1 of 5 is 20%.
        assertEquals("Played: 5|Won: 1|Won: 20%|Best score: 900", texts(st));
        GameHost.screenshot(st, "yukon_statistics");
        st.findViewById(R.id.rus_easy_radioButton).performClick();
        // The Russian easy button shows that variant: 1 of 2 won is 50%.
        assertEquals("Played: 2|Won: 1|Won: 50%|Best score:", texts(st));
    }

    static String texts(Activity a) {
        // Joins the four statistics texts with "|".
        String all = "";
        for (int id : new int[] {R.id.played_text, R.id.won_text1, R.id.won_text2, R.id.best_score_textView})
            all += (all.isEmpty() ? "" : "|") + text(a, id);
        return all;
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void leavingAndComingBackRestoresThePositionSettingsAndStatistics() {
        GameHost h = new GameHost(YukonActivity.class);
        YukonTable t = table(h);
        YukonActivity a = (YukonActivity) h.activity;
        h.click(R.id.menu_button);
        h.click(R.id.settings_button);
        // A settings result of 1 (Russian easy) is sent back as the settings screen would send it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("settings_intent_data", 1));
        // Closes the menu so a move can be made.
        h.tap(700, 900);
        int[] move = findMove(t);
        if (move != null) play(h, move);
        ArrayList<Integer>[] cols = t.columns.clone();
        int[] found = t.foundationTops.clone(), down = t.hiddenCounts.clone();
        h.finish();
        for (String f : new String[] {"yukon_save.dat", "yukon.png", "yukon.dat"}) assertTrue(f, new File(dir(), f).exists());
        // Read from the finished game; the restored game must show the same sum with its clock
        // stopped.
        long points = t.scoreView.score + t.timer.lastTick;
        GameHost back = new GameHost(YukonActivity.class);
        YukonTable u = table(back);
        assertArrayEquals(cols, u.columns);
        assertArrayEquals(found, u.foundationTops);
        assertArrayEquals(down, u.hiddenCounts);
        assertEquals(points, points(back));
        assertEquals(1, ((YukonActivity) back.activity).settings);
        // Changing the setting does not deal a new game, so only the first Yukon game is counted.
        assertEquals(1, ((YukonActivity) back.activity).statistics.scores[0]);
        back.screenshot("yukon_back");
    }

    @Test
    public void eachVariantTakesOnlyItsOwnBuildsAndOnlyAKingTakesAnEmptyColumn() throws Exception {
        // 6H tries 5H, then 7H, then 7S; the column it ends in, for Yukon, Russian easy, Russian hard
        int[][] ends = {{0, 0, 3}, {2, 1, 1}, {0, 1, 1}};
        for (int mode = 0; mode < 3; mode++) {
            // Columns hold 6H, 7H, 5H, 7S and QS, and columns 5 and 6 are empty.
            position(mode, new int[] {-1, -1, -1, -1}, new int[][] {{5}, {6}, {4}, {32}, {37}, {}, {}}, new int[7], 0, 0);
            GameHost h = new GameHost(YukonActivity.class);
            int[] targets = {4, 6, 32};
            // Taps 6H and then each target in turn; after a move, the next tap takes 6H from its
            // new column.
            for (int k = 0; k < 3; k++) {
                tap(h, 5);
                tap(h, targets[k]);
                assertEquals("mode " + mode + " move " + k, ends[mode][k], table(h).cardSprites.get(5).pileIndex);
            }
            // QS dragged onto empty column 5 stays in column 4, since only a king takes an empty
            // column.
            drag(h, 37, 470, 17);
            assertEquals(List.of(37), table(h).columns[4]);
            // Finished so that the next mode's saved position is loaded by a new host.
            h.finish();
        }
    }
}
