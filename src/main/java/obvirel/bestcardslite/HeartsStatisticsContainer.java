/*
 * Serializable counters for games played and won, plus a growable list of best scores.
 */
package obvirel.bestcardslite;

import java.io.Serializable;
import java.util.ArrayList;

public class HeartsStatisticsContainer implements Serializable {
	public int played, wins;
	public ArrayList<Integer> bestScores;

	public HeartsStatisticsContainer() {
		bestScores = new ArrayList<>();
		played = 0;
		wins = 0;
	}
}
