/*
 * Serializable statistics kept in parallel three-slot arrays of plays, wins and best scores,
 * zero-filled.
 */
package obvirel.bestcardslite;

import java.io.Serializable;

public class YukonStatisticsContainer implements Serializable {
	public int current;
	public int[] played, wins, bestScores;

	public YukonStatisticsContainer() {
		current = 0;
		played = new int[3];
		wins = new int[3];
		bestScores = new int[3];
	}
}
