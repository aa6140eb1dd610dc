/*
 * Directory generations that keep no state. Get and increment both return Long.MAX_VALUE for every
 * directory, and clear and remove do nothing.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

public class DisabledFilesystemDirectoryGenerations implements FilesystemDirectoryGenerations {

    @Override
    public Long get(final Path directory) {
        return Long.MAX_VALUE;
    }

    @Override
    public Long increment(final Path directory) {
        return Long.MAX_VALUE;
    }

    @Override
    public void clear() {
    }

    @Override
    public void remove(final Path directory) {
    }
}
