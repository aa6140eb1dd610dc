/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer.symlink;

import ch.cyberduck.core.Local;

/**
 * Local links are always followed
 */
public class DisabledUploadSymlinkResolver implements SymlinkResolver<Local> {
    @Override
    public boolean resolve(final Local file) {
        return false;
    }
}
