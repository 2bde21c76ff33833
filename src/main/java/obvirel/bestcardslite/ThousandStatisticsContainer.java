/*
 * Serializable tally of games played and won plus a best-score list that starts empty.
 */
package obvirel.bestcardslite;

import java.io.Serializable;
import java.util.ArrayList;

public class ThousandStatisticsContainer implements Serializable {
	public int played, wins;
	public ArrayList<Integer> bestScores;

	public ThousandStatisticsContainer() {
		bestScores = new ArrayList<>();
		played = 0;
		wins = 0;
	}
}
