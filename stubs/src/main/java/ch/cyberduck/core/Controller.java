/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.BackgroundActionListener;
import ch.cyberduck.core.threading.MainAction;

import java.util.concurrent.Future;

/**
 * Runs background actions and main thread work, and is told about their progress.
 */
public interface Controller extends BackgroundActionListener, TranscriptListener, ProgressListener {

    /**
     * @param action Action to run on a background thread
     * @return Result of the action
     */
    <T> Future<T> background(BackgroundAction<T> action);

    /**
     * Run on the main thread without waiting
     */
    default void invoke(final MainAction runnable) {
        this.invoke(runnable, false);
    }

    /**
     * @param runnable Work to run on the main thread
     * @param wait     Block until the work is done
     */
    void invoke(MainAction runnable, boolean wait);
}
