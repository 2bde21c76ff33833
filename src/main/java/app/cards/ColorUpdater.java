package app.cards;

/**
 * Colour update posted from worker threads -- the colour twin of
 * {@link UiUpdater}. {@link #kind} selects the target widget.
 */
public final class ColorUpdater implements Runnable {
    /** Dispatch code selecting the update performed in {@link #run()}. */
    public final int kind;
    /** Object whose widget is updated. */
    public final Object target;
    /** Colour (or event value) applied in {@link #run()}. */
    public final int value;

    /**
     * Builds a wrapper bound to a specific object, value and dispatch code.
     *
     * @param target target object the matching {@link #run()} branch casts back to
     * @param color  ARGB colour (or event value) to apply
     * @param kind   dispatch code
     */
    public ColorUpdater(Object target, int color, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.value = color;
    }

    @Override
    public void run() {
        // Codes 0, 3, 4 and every unlisted code all recolour a ScoreCounter label. Only 1 and 2 do
        // something else.
        switch (kind) {
            case 0:
                ((ScoreCounter) target).label.setTextColor(value);
                break;
            case 1:
                ((ScoreCounter2) target).view.setTextColor(value);
                break;
            // No colour is set here. value is passed as the event argument together with the
            // logic's settings.
            case 2:
                ((GameLogic) target).activity.onGameWon(((GameLogic) target).settings, value);
                break;
            case 3:
                ((ScoreCounter) target).label.setTextColor(value);
                break;
            case 4:
                ((ScoreCounter) target).label.setTextColor(value);
                break;
            default:
                ((ScoreCounter) target).label.setTextColor(value);
                break;
        }
    }
}
