/*
 * Wraps another filename blacklist and inverts both of its checks, so a path or name counts as
 * blacklisted exactly when the wrapped list rejects it.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

public class NegateFilesystemFilenameBlacklist implements FilesystemFilenameBlacklist {
    private final FilesystemFilenameBlacklist proxy;

    public NegateFilesystemFilenameBlacklist(final FilesystemFilenameBlacklist proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean contains(final Path file) {
        return !proxy.contains(file);
    }

    @Override
    public boolean contains(final String name) {
        return !proxy.contains(name);
    }
}
