/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.bonjour;

/**
 * Browses the local network for file services
 */
public interface Rendezvous {

    /**
     * Start browsing
     */
    void init();

    /**
     * Stop browsing
     */
    void quit();

    void addListener(RendezvousListener listener);
}
