/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.exception.BackgroundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

/**
 * Callable that may repeat after a network failure, a limited number of times with a delay
 */
public abstract class AbstractRetryCallable<T> implements BackgroundExceptionCallable<T> {
    private static final Logger log = LogManager.getLogger(AbstractRetryCallable.class.getName());

    private final Host host;
    /**
     * Maximum number of repeats
     */
    private final int retry;
    /**
     * Seconds to wait before a repeat
     */
    private final int delay;
    /**
     * Repeats done
     */
    private int count;

    public AbstractRetryCallable(final Host host, final int retry, final int delay) {
        this.host = host;
        this.retry = retry;
        this.delay = delay;
    }

    /**
     * Waits the delay when the failure is worth a repeat
     *
     * @param failure  Failure of the last attempt
     * @param progress Told about the countdown
     * @param cancel   Ends the wait when canceled
     * @return True to repeat the call
     */
    public boolean retry(final BackgroundException failure, final ProgressListener progress, final BackgroundActionState cancel) {
        if(count >= retry) {
            log.warn("Exceeded {} retries for failure {}", retry, failure.toString());
            return false;
        }
        if(new DefaultFailureDiagnostics().determine(failure) != FailureDiagnostics.Type.network) {
            log.debug("No retry for failure {}", failure.toString());
            return false;
        }
        count++;
        log.info("Retry {} of {} for {} after failure {}", count, retry, host, failure.toString());
        for(int remaining = delay; remaining > 0; remaining--) {
            if(cancel.isCanceled()) {
                return false;
            }
            progress.message(MessageFormat.format(LocaleFactory.localizedString("Retry again in {0} seconds ({1} more attempts)", "Status"),
                    remaining, retry - count));
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1L));
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !cancel.isCanceled();
    }

    /**
     * @return Number of repeats done so far
     */
    public int getCount() {
        return count;
    }
}
