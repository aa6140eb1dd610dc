/*
 * Runs a delegate task only after taking one permit from a shared Semaphore, which caps how many
 * such tasks run at once. Waiting happens in one-second slices with a cancellation check between
 * them. On cancellation or interrupt, the failure goes to the consumer and the delegate never
 * runs.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.io.StreamCancelation;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PermitCallable implements Callable<Boolean> {
    private static final Logger log = LogManager.getLogger(PermitCallable.class.getName());

    /**
     * Bounds how long a cancellation can go unnoticed while waiting, here at most about one
     * second.
     */
    private static final long INTERVAL = 1000L;

    private final Semaphore permits;

    private final Callable<Boolean> delegate;
    private final StreamCancelation cancel;
    private final Consumer<BackgroundException> failure;

    public PermitCallable(final Semaphore permits, final Callable<Boolean> delegate) {
        // Uses no cancellation and a consumer that ignores failures, so only an interrupt stops
        // the wait.
        this(permits, delegate, StreamCancelation.noop, f -> {
        });
    }

    public PermitCallable(final Semaphore permits, final Callable<Boolean> delegate, final StreamCancelation cancel, final Consumer<BackgroundException> failure) {
        this.permits = permits;
        this.delegate = delegate;
        this.cancel = cancel;
        this.failure = failure;
    }

    @Override
    public Boolean call() throws Exception {
        try {
            // Checks before the first wait so an already-canceled task returns at once.
            cancel.validate();
            while(!permits.tryAcquire(INTERVAL, TimeUnit.MILLISECONDS)) {
                // Try again; check that the operation was not canceled
                cancel.validate();
            }
        }
        catch(ConnectionCanceledException e) {
            log.warn("Canceled waiting for permit. {}", e.toString());
            failure.accept(e);
            return false;
        }
        catch(InterruptedException e) {
            log.warn("Interrupted waiting for permit. {}", e.toString());
            // Restores the interrupt flag cleared by tryAcquire so callers further up still see
            // it.
            Thread.currentThread().interrupt();
            failure.accept(new ConnectionCanceledException(e));
            return false;
        }
        // Release happens only here, after a successful acquire. The earlier returns took no
        // permit, and releasing there would grow the pool.
        try {
            return delegate.call();
        }
        finally {
            permits.release();
        }
    }
}
