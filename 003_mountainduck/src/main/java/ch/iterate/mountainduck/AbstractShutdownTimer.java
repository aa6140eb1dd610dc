/*
 * Runs a callback once on a background timer thread after a fixed delay, ten minutes unless a
 * constructor passes another, and lets callers cancel it. Subclasses call register with a
 * Callback, and its done method runs on the timer's thread when the delay has passed. unregister
 * cancels the timer for good, so any later register only logs a warning and schedules nothing.
 */
package ch.iterate.mountainduck;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractShutdownTimer implements ShutdownTimer {
    private static final Logger log = LogManager.getLogger(AbstractShutdownTimer.class.getName());

    public static final Duration APPLICATION_SHUTDOWN_DELAY = Duration.ofMinutes(10);

    private final Duration delay;

    /**
     * The second argument makes this a daemon thread, so a pending task does not keep the JVM
     * alive.
     */
    private final Timer timer = new Timer("shutdown", true);

    public AbstractShutdownTimer() {
        this(APPLICATION_SHUTDOWN_DELAY);
    }

    public AbstractShutdownTimer(final Duration delay) {
        this.delay = delay;
    }

    public Duration register(final Callback callback) {
        log.info("Register shutdown application hook after {}", delay);
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    log.warn("Shutdown application after {}", delay);
                    callback.done();
                }
            }, delay.toMillis());
        }
        catch(IllegalStateException e) {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, which
            // happens after unregister.
            log.warn("Failure scheduling timer {}", timer);
        }
        return delay;
    }

    @Override
    public void unregister() {
        log.info("Cancel shutdown timer {}", timer);
        timer.cancel();
    }

    public interface Callback {
        void done();
    }
}
