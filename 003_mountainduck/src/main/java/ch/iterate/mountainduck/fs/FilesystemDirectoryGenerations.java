/*
 * Tracks a per-directory generation number that can be read, incremented, removed or cleared.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

public interface FilesystemDirectoryGenerations {

    Long get(final Path directory);

    Long increment(final Path directory);

    void clear();

    void remove(final Path reference);
}
