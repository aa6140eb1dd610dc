/*
 * Session pool for a mount that lends and takes back sessions, and runs workers either blocking
 * through await or asynchronously through execute.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.worker.Worker;

import java.util.concurrent.Future;

public interface FilesystemSessionPool extends SessionPool {

    Session<?> borrow() throws BackgroundException;

    void release(Session<?> session);

    /**
     * The single-argument form runs the worker against this pool itself.
     */
    default <T> T await(Worker<T> worker) throws BackgroundException {
        return this.await(worker, this);
    }

    <T> T await(Worker<T> worker, FilesystemSessionPool pool) throws BackgroundException;

    <T> Future<T> execute(Worker<T> worker) throws BackgroundException;

    enum await {
        blocking,
        async
    }
}
