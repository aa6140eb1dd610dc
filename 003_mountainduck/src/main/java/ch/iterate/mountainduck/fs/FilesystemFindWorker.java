/*
 * Checks whether a file exists. It answers true at once for paths the temporary-file marker holds
 * and otherwise defers to FindWorker.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.worker.FindWorker;

public class FilesystemFindWorker extends FindWorker {

    private final FilesystemOperations<?> fs;

    private final Path file;
    private final TemporaryFileMarker marker;

    public FilesystemFindWorker(final FilesystemOperations<?> fs, final Path file, final TemporaryFileMarker marker) {
        this(fs, fs.getCache(), file, marker);
    }

    public FilesystemFindWorker(final FilesystemOperations<?> fs, final Cache<Path> cache, final Path file, final TemporaryFileMarker marker) {
        // The superclass receives a copy whose attributes have their version and file IDs cleared,
        // so those IDs are not part of what FindWorker is given. The unmodified file is kept for
        // the marker check.
        super(cache,
            new Path(file).withAttributes(new DefaultPathAttributes(file.attributes())
                .setVersionId(null)
                .setFileId(null))
        );
        this.fs = fs;
        this.file = file;
        this.marker = marker;
    }

    @Override
    public Boolean run(final Session<?> session) throws BackgroundException {
        // Marked files return true without calling super.run, so the session is not used for them.
        if(marker.contains(file)) {
            return true;
        }
        return super.run(session);
    }
}
