/*
 * Blacklist that matches nothing: both overloads return false, so no path or name is ever
 * excluded.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

public class DisabledFilesystemFilenameBlacklist implements FilesystemFilenameBlacklist {
    @Override
    public boolean contains(final Path file) {
        return false;
    }

    @Override
    public boolean contains(final String name) {
        return false;
    }
}
