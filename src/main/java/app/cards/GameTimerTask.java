/*
 * A single TimerTask type whose kind field picks what each tick does. Kinds 1, 2 and 4 end a score
 * counter's highlight: they reset its colour to white and cancel the counter's own Timer held in
 * timerOrText. Kinds 0, 3 and the default add one tick to a game timer, post a UiUpdater through
 * its handler and lower scores on a schedule. The target field must hold the type that the kind's
 * branch casts to, or the cast throws.
 */
package app.cards;

import android.graphics.Color;

import java.util.Timer;
import java.util.TimerTask;

public final class GameTimerTask extends TimerTask {
    public final Object target;
    public int kind;

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                var counter = (ScoreCounter) target;
                counter.setColor(Color.WHITE);
                // Clearing timerOrText after the cancel means a later run finds null and cancels
                // nothing more.
                final var timer = (Timer) counter.timerOrText;
                if (timer != null) {
                    timer.cancel();
                    counter.timerOrText = null;
                }
                break;
            }
            case 2: {
                var counter = (ScoreCounter) target;
                counter.setColor(Color.WHITE);
                final var timer = (Timer) counter.timerOrText;
                if (timer != null) {
                    timer.cancel();
                    counter.timerOrText = null;
                }
                break;
            }
            case 3: {
                var timer = (PyramidTimer) target;
                ++timer.lastTick;
                timer.handler.post(new UiUpdater(timer, 7));
                timer.scoreCounter.decrement();
                // The bonus drops by one on every third tick, e.g. ticks 3, 6 and 9, while the
                // score counter drops on every tick.
                if (timer.lastTick % 3L == 0L) {
                    --timer.bonusCounter.score;
                    timer.bonusCounter.refresh();
                }
                break;
            }
            case 4: {
                var counter = (ScoreCounter) target;
                counter.setColor(Color.WHITE);
                final var timer = (Timer) counter.timerOrText;
                if (timer != null) {
                    timer.cancel();
                    counter.timerOrText = null;
                }
                break;
            }
            // Kind 5 and any value not listed land here; the break keeps control from running into
            // case 0 below.
            default: {
                var timer = (YukonTimer) target;
                ++timer.lastTick;
                timer.handler.post(new UiUpdater(timer, 9));
                timer.scoreCounter.decrement();
                break;
            }
            case 0: {
                var timer = (GameTimer) target;
                ++timer.elapsedSeconds;
                timer.handler.post(new UiUpdater(timer, 2));
                // every ten seconds the score drops by two, not below zero
                if (timer.elapsedSeconds % 10L == 0L) {
                    final var counter = timer.counter;
                    // Only mode 1 loses points. A score of 0 is skipped, so there is no flash at
                    // zero, and a score of 1 becomes 0.
                    // The lock keeps a move's score change on the UI thread from interleaving.
                    if (counter.mode == 1)
                        synchronized (counter) {
                            if (counter.score != 0) {
                                counter.score = counter.score < 2 ? 0 : counter.score - 2;
                                counter.flashRed();
                                counter.refresh();
                            }
                        }
                }
            }
        }
    }

    /**
     * Kind is the branch selector that run() switches on; the typed constructors below fix it to
     * 0, 3 or 5.
     */
    public GameTimerTask(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    public GameTimerTask(GameTimer timer) {
        this(timer, 0);
    }

    public GameTimerTask(PyramidTimer timer) {
        this(timer, 3);
    }

    public GameTimerTask(YukonTimer timer) {
        this(timer, 5);
    }
}
