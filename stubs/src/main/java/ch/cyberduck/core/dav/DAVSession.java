/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.dav;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionRefusedException;
import ch.cyberduck.core.proxy.ProxyFinder;
import ch.cyberduck.core.threading.CancelCallback;

/**
 * Session with the licence server. No server is reachable from here: every connection is refused.
 */
public class DAVSession extends ch.cyberduck.core.Session<Void> {

    public DAVSession(final Host host) {
        super(host);
    }

    @Override
    protected Void connect(final ProxyFinder proxy, final HostKeyCallback key, final LoginCallback prompt, final CancelCallback cancel) throws BackgroundException {
        cancel.verify();
        // The library's session builds an HTTP client here instead of refusing.
        throw new ConnectionRefusedException(String.format("Connection to %s refused", host.getHostname()),
                new java.net.ConnectException(String.format("Connection refused: %s", host.getHostname())));
    }

    @Override
    protected void logout() {
        //
    }
}
