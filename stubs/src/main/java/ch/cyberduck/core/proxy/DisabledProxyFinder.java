/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.proxy;

import java.net.Proxy;

/**
 * Direct connections only
 */
public class DisabledProxyFinder implements ProxyFinder {

    @Override
    public Proxy find(final String target) {
        return Proxy.NO_PROXY;
    }
}
