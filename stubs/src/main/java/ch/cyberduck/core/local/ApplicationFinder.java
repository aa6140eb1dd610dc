/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

/**
 * Looks up installed applications
 */
public interface ApplicationFinder {
    /**
     * @param identifier Bundle identifier
     * @return Application or {@link Application#notfound}
     */
    Application getDescription(String identifier);
}
