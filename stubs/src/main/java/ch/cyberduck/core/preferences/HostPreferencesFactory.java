/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Host;

/**
 * Settings for a bookmark, falling back to the global settings
 */
public final class HostPreferencesFactory {

    private HostPreferencesFactory() {
    }

    public static HostPreferences get(final Host host) {
        return new HostPreferences(host);
    }
}
