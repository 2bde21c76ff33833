package app.cards;

import java.io.Serializable;

/**
 * Serializable tallies with three slots each of games played, games won and best score.
 */
public final class SpiderStatistics implements Serializable {
    public int variant = 2;
    public final int[] played = new int[3];
    public final int[] won = new int[3];
    public final int[] bestScore = new int[3];
}
