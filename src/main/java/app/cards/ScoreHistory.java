/*
 * Serializable list of score entries with an index and a size, both 0 at start.
 */
package app.cards;

import java.io.Serializable;
import java.util.ArrayList;

public final class ScoreHistory
        implements Serializable
{
    public final ArrayList entries = new ArrayList();

    public int index = 0;

    public int size = 0;
}
