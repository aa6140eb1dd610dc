/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work done with a session. The result is handed to cleanup on the main thread.
 */
public abstract class Worker<T> {

    private final AtomicBoolean canceled = new AtomicBoolean();

    public abstract T run(Session<?> session) throws BackgroundException;

    /**
     * @return Result before the run or when it fails
     */
    public T initialize() {
        return null;
    }

    /**
     * Called on the main thread with the result
     */
    public void cleanup(final T result) {
        //
    }

    /**
     * Called on the main thread with the result and the failure of the run or null
     */
    public void cleanup(final T result, final BackgroundException failure) {
        this.cleanup(result);
    }

    /**
     * @return Description for the user
     */
    public String getActivity() {
        return LocaleFactory.localizedString("Unknown", "Localizable");
    }

    public void cancel() {
        canceled.set(true);
    }

    public boolean isCanceled() {
        return canceled.get();
    }

    /**
     * @throws ConnectionCanceledException when canceled
     */
    protected void verify() throws ConnectionCanceledException {
        if(this.isCanceled()) {
            throw new ConnectionCanceledException();
        }
    }
}
