/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer.symlink;

import ch.cyberduck.core.Path;

/**
 * Links on the server are always followed
 */
public class DisabledDownloadSymlinkResolver implements SymlinkResolver<Path> {
    @Override
    public boolean resolve(final Path file) {
        return false;
    }
}
