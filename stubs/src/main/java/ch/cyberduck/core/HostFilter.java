/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Selects bookmarks
 */
@FunctionalInterface
public interface HostFilter {

    /**
     * Bookmarks whose protocol is enabled
     */
    HostFilter BYPROTOCOL = host -> null != host.getProtocol() && host.getProtocol().isEnabled();

    boolean accept(Host host);
}
