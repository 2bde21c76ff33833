/*
 * Reads a list counting from its end.
 */
package app.cards;

import java.util.ArrayList;

public abstract class ListUtil {
    /**
     * Index 1 gives the last element, e.g. size 5 and index 2 give element 3; index must be 1 to
     * size or get throws IndexOutOfBoundsException.
     */
    public static Object fromEnd(ArrayList list, int index) {
        return list.get(list.size() - index);
    }
}
