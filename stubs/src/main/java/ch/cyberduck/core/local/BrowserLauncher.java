/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

/**
 * Opens URLs in the web browser
 */
public interface BrowserLauncher {
    /**
     * @return False for a blank URL
     */
    boolean open(String url);
}
