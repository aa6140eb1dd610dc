/*
 * Lists a directory through ListWorker. Entries pass through a filtering listener before reaching
 * an inner listener that also holds the buffers, writers, marker and caller's listener.
 * Directories held by the temporary-file marker are reported as cached.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.worker.ListWorker;

public class FilesystemListWorker extends ListWorker {
    private final FilesystemOperations<?> fs;
    private final Path directory;
    private final TemporaryFileMarker marker;

    public FilesystemListWorker(final FilesystemOperations<?> fs,
                                final FilesystemBuffers buffers,
                                final FilesystemWriters writers,
                                final FilesystemCache cache,
                                final Path directory,
                                final FilesystemListProgressListener listener,
                                final TemporaryFileMarker marker) {
        // Uses a new FilesystemListFilter with its default preference-based patterns.
        this(fs, buffers, writers, cache, directory, listener, new FilesystemListFilter(), marker);
    }

    public FilesystemListWorker(final FilesystemOperations<?> fs,
                                final FilesystemBuffers buffers,
                                final FilesystemWriters writers,
                                final FilesystemCache cache,
                                final Path directory,
                                final FilesystemListProgressListener listener,
                                final FilesystemListFilter filter,
                                final TemporaryFileMarker marker) {
        // Wrapping order: the filtering listener is outermost and forwards to
        // InternalListProgressListener, which is given the caller's listener. As a result,
        // rejected entries are removed from each chunk before the inner listener receives it.
        super(cache, directory, new FilesystemFilterListProgressListener(
            new InternalListProgressListener(fs, buffers, marker, writers, listener)
            , filter
        ));
        this.fs = fs;
        this.directory = directory;
        this.marker = marker;
    }

    @Override
    public boolean isCached() {
        // Returns true for marked directories regardless of the cache. Other directories fall back
        // to ListWorker's own check.
        if(marker.contains(directory)) {
            return true;
        }
        return super.isCached();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemListWorker{");
        sb.append("directory=").append(directory);
        sb.append(", fs=").append(fs);
        sb.append('}');
        return sb.toString();
    }
}
