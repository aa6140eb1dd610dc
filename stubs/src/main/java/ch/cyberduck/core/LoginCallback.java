/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.LoginCanceledException;
import ch.cyberduck.core.features.Location;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Asks the user for login credentials and decisions while connecting
 */
public interface LoginCallback extends ConnectionCallback, LocationCallback {

    /**
     * Never asks: prompts are canceled, warnings and waits pass, the default region is chosen
     */
    LoginCallback noop = new LoginCallback() {
        @Override
        public Credentials prompt(final Host bookmark, final String username, final String title, final String reason,
                                  final LoginOptions options) throws LoginCanceledException {
            throw new LoginCanceledException();
        }

        @Override
        public Credentials prompt(final Host bookmark, final String title, final String reason, final LoginOptions options) throws LoginCanceledException {
            throw new LoginCanceledException();
        }
    };

    /**
     * @param username Username to fill in
     * @return Credentials entered
     * @throws LoginCanceledException When the user cancels
     */
    Credentials prompt(Host bookmark, String username, String title, String reason, LoginOptions options) throws LoginCanceledException;

    /**
     * Choose a private key file
     *
     * @throws LoginCanceledException When the user cancels
     */
    default Local select(final Local identity) throws LoginCanceledException {
        throw new LoginCanceledException();
    }

    /**
     * Wait for a signal from another device, such as a second factor confirmation
     *
     * @throws ConnectionCanceledException When the user cancels
     */
    default void await(final CountDownLatch signal, final Host bookmark, final String title, final String message) throws ConnectionCanceledException {
        try {
            signal.await();
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectionCanceledException(e);
        }
    }

    @Override
    default Location.Name select(final Host bookmark, final String title, final String message,
                                 final Set<Location.Name> regions, final Location.Name defaultRegion) throws ConnectionCanceledException {
        return defaultRegion;
    }
}
