/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.dav;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.Scheme;
import ch.cyberduck.core.Session;

/**
 * WebDAV over TLS. Sessions of this protocol are the licence server, which refuses every
 * connection.
 */
public class DAVSSLProtocol extends Protocol {

    @Override
    public String getIdentifier() {
        return "davs";
    }

    @Override
    public Type getType() {
        return Type.dav;
    }

    @Override
    public Scheme getScheme() {
        return Scheme.https;
    }

    @Override
    public String[] getSchemes() {
        return new String[]{Scheme.davs.name(), Scheme.https.name()};
    }

    @Override
    public String getName() {
        return "WebDAV (HTTPS)";
    }

    @Override
    public int getDefaultPort() {
        return 443;
    }

    @Override
    public Session<?> createSession(final Host host) {
        return new DAVSession(host);
    }
}
