/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

/**
 * Action run on a background thread with cleanup on the main thread
 */
public interface BackgroundAction<T> extends BackgroundActionState {
    enum Context {
        /**
         * Started by the user
         */
        interactive,
        /**
         * Started by a timer or scheduler
         */
        scheduled
    }

    /**
     * Called on the submitting thread before the action is queued
     */
    void init() throws BackgroundException;

    /**
     * Called on the background thread before {@link #run()}
     *
     * @throws ConnectionCanceledException when canceled before started
     */
    void prepare() throws ConnectionCanceledException;

    /**
     * Work done on the background thread
     */
    T run() throws BackgroundException;

    /**
     * @return True to repeat the action after the failure
     */
    boolean alert(BackgroundException failure);

    /**
     * Called on the background thread after run
     */
    void finish();

    /**
     * Called on the main thread after the action has finished
     */
    void cleanup();

    void cancel();

    Context getContext();

    /**
     * @return Description of the action shown to the user
     */
    String getActivity();

    void addListener(BackgroundActionListener listener);

    void removeListener(BackgroundActionListener listener);
}
