/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the failure and never repeats
 */
public class DisabledAlertCallback implements AlertCallback {
    private static final Logger log = LogManager.getLogger(DisabledAlertCallback.class.getName());

    @Override
    public boolean alert(final Host host, final BackgroundException failure) {
        log.warn("Ignore failure {} for {}", failure, host);
        return false;
    }

    @Override
    public boolean alert(final Host host, final BackgroundException failure, final StringBuilder transcript) {
        return this.alert(host, failure);
    }
}
