/*
 * Quits the application once the inherited shutdown timer finishes. Registering a license installs
 * a callback that ends the JVM with exit status zero; the license itself is not read.
 */
package ch.iterate.mountainduck;

import ch.cyberduck.core.aquaticprime.License;

import java.time.Duration;

/**
 * Quit the application when the timer is done
 */
public class DefaultShutdownTimer extends AbstractShutdownTimer {

    public DefaultShutdownTimer() {
        super();
    }

    /**
     * The delay is in milliseconds. Passing null fails on unboxing before the base class is
     * reached.
     */
    public DefaultShutdownTimer(final Long delay) {
        super(Duration.ofMillis(delay));
    }

    @Override
    public void register(final License license) {
        this.register(new Callback() {
            @Override
            public void done() {
                System.exit(0);
            }
        });
    }
}
