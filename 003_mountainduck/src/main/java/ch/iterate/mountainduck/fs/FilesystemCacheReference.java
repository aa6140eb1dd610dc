package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.CacheReference;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Protocol;

/**
 * Key for caches, buffers, readers, writers and locks held per file. Equality and hash code follow
 * the absolute path with the given case sensitivity, so the path instance and its attributes do not
 * matter. The file is kept for lookups from the key.
 */
public class FilesystemCacheReference extends FilenameMatchPathPredicate implements CacheReference<Path> {

    /**
     * Not part of equality. Two references to the same path are equal even when their instances or
     * attributes differ, and getFile returns the instance this one was created with.
     */
    private final Path file;

    /**
     * Compares case-sensitively.
     */
    public FilesystemCacheReference(final Path file) {
        this(file, Protocol.Case.sensitive);
    }

    /**
     * Uses the case sensitivity of the bookmark's protocol.
     */
    public FilesystemCacheReference(final Path file, final Host bookmark) {
        // The protocol decides the key: on a case-insensitive server "/A.txt" and "/a.txt" share
        // one entry.
        this(file, bookmark.getProtocol().getCaseSensitivity());
    }

    public FilesystemCacheReference(final Path file, final Protocol.Case sensitivity) {
        super(file, sensitivity);
        this.file = file;
    }

    /**
     * @return The path this reference was created with
     */
    public Path getFile() {
        return file;
    }
}
