/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.diagnostics;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionRefusedException;

/**
 * Whether the server of a bookmark can be reached
 */
public interface Reachability {

    /**
     * Implementations override this or {@link #test(Host)}
     *
     * @return False if {@link #test(Host)} fails
     */
    default boolean isReachable(final Host bookmark) {
        try {
            this.test(bookmark);
            return true;
        }
        catch(BackgroundException e) {
            return false;
        }
    }

    /**
     * Implementations override this or {@link #isReachable(Host)}
     *
     * @throws BackgroundException When the server cannot be reached
     */
    default void test(final Host bookmark) throws BackgroundException {
        if(!this.isReachable(bookmark)) {
            throw new ConnectionRefusedException(String.format("%s %s",
                    LocaleFactory.localizedString("Cannot connect", "Error"), bookmark.getHostname()), null);
        }
    }

    /**
     * @param callback Told when reachability changes after the monitor is started
     */
    Monitor monitor(Host bookmark, Callback callback);

    interface Callback {
        /**
         * Reachability changed
         */
        void change();
    }

    interface Monitor {
        Monitor start();

        Monitor stop();
    }

    /**
     * Helps the user find out why a server cannot be reached
     */
    interface Diagnostics {
        void diagnose(Host bookmark);
    }
}
