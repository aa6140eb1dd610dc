/*
 * Common contract for running a worker against a session pool and getting its result as a Future,
 * with an optional shutdown hook.
 */
package ch.iterate.mountainduck.threading;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.worker.Worker;

import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface WorkerExecutor {
    /**
     * Interface fields are implicitly public static final, so implementations that do not declare
     * their own logger share this one.
     */
    Logger log = LogManager.getLogger(WorkerExecutor.class.getName());

    <T> Future<T> run(final Worker<T> worker, final SessionPool pool) throws BackgroundException;

    /**
     * Cancel all operations and shutdown
     */
    default void shutdown() {
        // The default implementation only logs; implementations that hold actions or threads
        // override it to cancel them.
        log.debug("Shutdown executor {}", this);
    }
}
