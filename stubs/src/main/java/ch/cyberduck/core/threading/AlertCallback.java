/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Shows a failure to the user. Implementations override one of the two methods.
 */
public interface AlertCallback {
    /**
     * @return True to repeat the failed action
     */
    default boolean alert(final Host host, final BackgroundException failure) {
        return this.alert(host, failure, new StringBuilder());
    }

    /**
     * @param transcript Messages of the failed action
     * @return True to repeat the failed action
     */
    default boolean alert(final Host host, final BackgroundException failure, final StringBuilder transcript) {
        return this.alert(host, failure);
    }
}
