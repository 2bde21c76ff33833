/*
 * Serializable move list with a cursor and a count, both starting at 0.
 */
package app.cards;

import java.io.Serializable;
import java.util.ArrayList;

public final class BidHistory
        implements Serializable
{

    public int cursor = 0;

    public final ArrayList moves = new ArrayList();
    public int count = 0;
}
