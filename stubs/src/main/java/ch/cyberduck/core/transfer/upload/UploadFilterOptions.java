/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer.upload;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;

/**
 * Which attributes an upload sets on the server
 */
public final class UploadFilterOptions {
    public boolean permissions;
    public boolean acl;
    public boolean timestamp;
    public boolean metadata;
    public boolean encryption;
    public boolean redundancy;

    /**
     * Unlike the core library's options, no checksum or temporary-upload settings are read here.
     */
    public UploadFilterOptions(final Host bookmark) {
        final PreferencesReader preferences = HostPreferencesFactory.get(bookmark);
        this.permissions = preferences.getBoolean("queue.upload.permissions.change");
        this.acl = preferences.getBoolean("queue.upload.acl.change");
        this.timestamp = preferences.getBoolean("queue.upload.timestamp.change");
        this.metadata = preferences.getBoolean("queue.upload.metadata.change");
        this.encryption = preferences.getBoolean("queue.upload.encryption.change");
        this.redundancy = preferences.getBoolean("queue.upload.redundancy.change");
    }

    public UploadFilterOptions withPermission(final boolean enabled) {
        this.permissions = enabled;
        return this;
    }

    public UploadFilterOptions withAcl(final boolean enabled) {
        this.acl = enabled;
        return this;
    }

    public UploadFilterOptions withTimestamp(final boolean enabled) {
        this.timestamp = enabled;
        return this;
    }

    @Override
    public String toString() {
        return String.format("UploadFilterOptions{permissions=%s, acl=%s, timestamp=%s, metadata=%s}", permissions, acl, timestamp, metadata);
    }
}
