/*
 * Combines several matchers into one that reports a match when any delegate matches. It asks the
 * delegates in the given order and stops at the first hit. With no delegates, both methods return
 * false.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

public class FilesystemFilenameBlacklistChain implements FilesystemFilenameBlacklist {

    private final FilesystemFilenameBlacklist[] delegates;

    public FilesystemFilenameBlacklistChain(final FilesystemFilenameBlacklist... delegates) {
        // The varargs array is kept as passed, not copied.
        this.delegates = delegates;
    }

    @Override
    public boolean contains(final Path file) {
        for(FilesystemFilenameBlacklist delegate : delegates) {
            if(delegate.contains(file)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean contains(final String name) {
        for(FilesystemFilenameBlacklist delegate : delegates) {
            if(delegate.contains(name)) {
                return true;
            }
        }
        return false;
    }
}
