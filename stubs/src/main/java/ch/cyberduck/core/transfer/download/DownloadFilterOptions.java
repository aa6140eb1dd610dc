/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer.download;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;

/**
 * Which attributes a download sets on the local file
 */
public final class DownloadFilterOptions {
    public boolean permissions;
    public boolean timestamp;

    public DownloadFilterOptions(final Host bookmark) {
        final PreferencesReader preferences = HostPreferencesFactory.get(bookmark);
        this.permissions = preferences.getBoolean("queue.download.permissions.change");
        this.timestamp = preferences.getBoolean("queue.download.timestamp.change");
    }

    @Override
    public String toString() {
        return String.format("DownloadFilterOptions{permissions=%s, timestamp=%s}", permissions, timestamp);
    }
}
