package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.CachingAttributesFinderFeature;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.worker.Worker;

/**
 * Reads the attributes of a file. A listing held in the cache answers first; otherwise the server
 * is asked. Files flagged by the marker are not on the server yet and keep their own attributes.
 */
public class FilesystemAttributesWorker extends Worker<PathAttributes> {

    private final FilesystemOperations<?> fs;
    private final FilesystemCache cache;
    private final Path file;
    private final TemporaryFileMarker marker;

    /**
     * Always asks the server, without cache or marker.
     */
    public FilesystemAttributesWorker(final Path file) {
        // Without fs, toString prints null. Without a marker, no file is treated as not yet
        // uploaded.
        this(null, FilesystemCache.disabled, file, null);
    }

    public FilesystemAttributesWorker(final FilesystemOperations<?> fs, final FilesystemCache cache,
                                      final Path file, final TemporaryFileMarker marker) {
        this.fs = fs;
        this.cache = cache;
        this.file = file;
        this.marker = marker;
    }

    @Override
    public PathAttributes run(final Session<?> session) throws BackgroundException {
        // The marker is checked before the cache and the server because a file that is not
        // uploaded yet would not be found there.
        if(null != marker && marker.contains(file)) {
            return file.attributes();
        }
        // The lookup goes through the given cache first; with the disabled cache every lookup
        // reaches the server.
        return new CachingAttributesFinderFeature(session, cache, session.getFeature(AttributesFinder.class)).find(file);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemAttributesWorker{");
        sb.append("file=").append(file);
        sb.append(", fs=").append(fs);
        sb.append('}');
        return sb.toString();
    }
}
