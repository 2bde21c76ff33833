/*
 * Serializable per-mode tallies: four slots each of games played, games won and best score.
 */
package app.cards;

import java.io.Serializable;

public final class KlondikeStatistics implements Serializable {
    public int variant = 2;
    public final int[] played = new int[4];
    public final int[] won = new int[4];
    public final int[] bestScore = new int[4];
}
