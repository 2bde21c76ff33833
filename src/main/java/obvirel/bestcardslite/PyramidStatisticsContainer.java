/*
 * Serializable statistics kept in parallel two-slot arrays of plays, wins and best scores.
 */
package obvirel.bestcardslite;

import java.io.Serializable;

public class PyramidStatisticsContainer implements Serializable {
	public int current;
	public int[] played, wins, bestScores;

	public PyramidStatisticsContainer() {
		current = 0;
		played = new int[2];
		wins = new int[2];
		bestScores = new int[2];
	}
}
