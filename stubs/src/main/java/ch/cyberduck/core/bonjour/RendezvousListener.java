/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.bonjour;

import ch.cyberduck.core.Host;

/**
 * Services found and lost on the local network
 */
public interface RendezvousListener {

    void serviceResolved(String identifier, Host bookmark);

    void serviceLost(Host bookmark);
}
