package obvirel.bestcardslite;

import java.io.Serializable;

/*
 * Class stores statistics of various Spider games
 */
public class SpiderStatisticsContainer implements Serializable {
	public int currentSuit;
	public int[] played, wins, bestScores;

	public SpiderStatisticsContainer() {
		currentSuit = 2;
		// The three parallel arrays start zero-filled; keep their lengths equal when changing
		// them.
		played = new int[3];
		wins = new int[3];
		bestScores = new int[3];
	}
}
