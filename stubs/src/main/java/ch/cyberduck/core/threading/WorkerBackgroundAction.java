/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.worker.Worker;

/**
 * Runs a worker with a session borrowed from the pool; the worker's cleanup gets the result
 */
public class WorkerBackgroundAction<T> extends SessionBackgroundAction<T> {

    protected final Worker<T> worker;
    /**
     * Result of the worker, its initial value until the worker returns
     */
    protected T result;
    /**
     * Failure of the last run or null
     */
    private BackgroundException failure;

    public WorkerBackgroundAction(final Controller controller, final SessionPool pool, final Worker<T> worker) {
        this(controller, pool, worker, controller);
    }

    public WorkerBackgroundAction(final Controller controller, final SessionPool pool, final Worker<T> worker,
                                  final ProgressListener progress) {
        this(controller, pool, worker, progress, SessionBackgroundAction.alert(controller));
    }

    public WorkerBackgroundAction(final BackgroundActionListener listener, final SessionPool pool, final Worker<T> worker,
                                  final ProgressListener progress, final AlertCallback alert) {
        super(listener, pool, progress, alert);
        this.worker = worker;
        this.result = worker.initialize();
    }

    @Override
    public T run() throws BackgroundException {
        try {
            return super.run();
        }
        catch(BackgroundException e) {
            // Also failures connecting before the worker runs
            failure = e;
            throw e;
        }
    }

    @Override
    public T run(final Session<?> session) throws BackgroundException {
        failure = null;
        try {
            result = worker.run(session);
            return result;
        }
        catch(BackgroundException e) {
            failure = e;
            throw e;
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        worker.cleanup(result, failure);
    }

    @Override
    public void cancel() {
        worker.cancel();
        super.cancel();
    }

    @Override
    public boolean isCanceled() {
        return super.isCanceled() || worker.isCanceled();
    }

    @Override
    public String getActivity() {
        return worker.getActivity();
    }

    @Override
    public String toString() {
        return String.format("WorkerBackgroundAction{worker=%s}", worker);
    }
}
