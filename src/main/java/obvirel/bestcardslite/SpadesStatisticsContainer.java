/*
 * Serializable counters of games played and won, with an initially empty list of best scores.
 */
package obvirel.bestcardslite;

import java.io.Serializable;
import java.util.ArrayList;

public class SpadesStatisticsContainer implements Serializable {
	public int played, wins;
	public ArrayList<Integer> bestScores;

	public SpadesStatisticsContainer() {
		bestScores = new ArrayList<>();
		played = 0;
		wins = 0;
	}
}
