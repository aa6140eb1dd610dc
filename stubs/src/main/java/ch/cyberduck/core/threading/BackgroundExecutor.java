/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.Controller;

import java.util.concurrent.Future;

/**
 * Runs actions on background threads
 */
public interface BackgroundExecutor {
    /**
     * @param registry Holds the action until it has finished
     * @return Result of the action. Fails with the exception that ended the action.
     */
    <T> Future<T> execute(Controller controller, BackgroundActionRegistry registry, BackgroundAction<T> action);

    void shutdown();
}
