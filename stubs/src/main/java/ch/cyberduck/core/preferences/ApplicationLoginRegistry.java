/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.local.Application;

/**
 * Applications launched at login
 */
public interface ApplicationLoginRegistry {

    /**
     * @return True if registered
     */
    boolean register(Application application);

    /**
     * @return True if it was registered
     */
    boolean unregister(Application application);
}
