/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.proxy;

import java.net.Proxy;

/**
 * Proxy to use for a connection
 */
public interface ProxyFinder {

    /**
     * @param target URL of the server
     * @return Proxy or {@link Proxy#NO_PROXY}
     */
    Proxy find(String target);
}
