/*
 * Serializable row and column pair, both starting at 0.
 */
package app.cards;

import java.io.Serializable;

public final class Position
        implements Serializable
{
    public int row = 0;
    public int col = 0;
}
