package app.cards;

/**
 * A touch: its MotionEvent action and its point in view coordinates, fixed at construction.
 */
public final class Triplet {
    public final int action;
    public final int x;
    public final int y;

    public Triplet(int action, int x, int y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
