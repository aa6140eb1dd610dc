/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.ssl;

import ch.cyberduck.core.Host;

/**
 * Host name a certificate must be valid for: the bookmark's host name
 */
public class DefaultTrustManagerHostnameCallback {

    private final Host bookmark;

    public DefaultTrustManagerHostnameCallback(final Host bookmark) {
        this.bookmark = bookmark;
    }

    public String getTarget() {
        return bookmark.getHostname();
    }
}
