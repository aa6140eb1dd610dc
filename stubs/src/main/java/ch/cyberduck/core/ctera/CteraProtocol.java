/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.ctera;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.Scheme;
import ch.cyberduck.core.Session;

/**
 * CTERA portal. Only its identifier and the redirect URI of its browser login are used here.
 */
public class CteraProtocol extends Protocol {

    /**
     * Redirect of the browser login back to the app, handled as a URL opened by the app
     */
    public static final String CTERA_REDIRECT_URI = "volumes:ctera";

    @Override
    public String getIdentifier() {
        return "ctera";
    }

    @Override
    public Type getType() {
        return Type.ctera;
    }

    @Override
    public Scheme getScheme() {
        return Scheme.https;
    }

    @Override
    public String getName() {
        return "CTERA";
    }

    /**
     * No connection to a portal can be made from here
     */
    @Override
    public Session<?> createSession(final Host host) {
        // The library's protocol gives a CTERA session instead.
        return new ch.cyberduck.core.dav.DAVSession(host);
    }
}
