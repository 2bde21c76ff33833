/*
 * Holds serializable FreeCell counts of games played and games won.
 */
package obvirel.bestcardslite;

import java.io.Serializable;

public class FreeCellStatisticsContainer implements Serializable {
	public int played, wins;

	public FreeCellStatisticsContainer() {
		played = 0;
		wins = 0;
	}
}
