package obvirel.bestcardslite;

import java.io.Serializable;

/*
 * Class stores statistics of various Klondike games
 */
public class KlondikeStatisticsContainer implements Serializable {
	public int current;
	public int[] played, wins, bestScores;

	public KlondikeStatisticsContainer() {
		current = 2;
		// The three arrays share length four and start zero-filled; change their lengths together.
		played = new int[4];
		wins = new int[4];
		bestScores = new int[4];
	}
}
