/*
 * Creates a directory on the server, or only locally as a temporary placeholder when the name is
 * unsupported or blacklisted. run first checks for the path through a find backed by the metadata
 * cache and rejects an existing path. Supported names go to the superclass create, and attributes
 * are fetched separately if the server returned none. Other names are marked temporary and given a
 * buffer entry instead. cleanup stamps the current time on the result, then adds it to the cache
 * together with an empty listing.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.CachingFindFeature;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.worker.CreateDirectoryWorker;
import ch.iterate.mountainduck.exception.FileAlreadyExistsException;

import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemCreateDirectoryWorker extends CreateDirectoryWorker {
    private static final Logger log = LogManager.getLogger(FilesystemCreateDirectoryWorker.class.getName());

    private final FilesystemOperations<?> fs;
    private final FilesystemBuffers buffers;
    private final FilesystemCache cache;
    private final Path directory;
    private final FilesystemFilenameBlacklist temporary;
    private final TemporaryFileMarker marker;

    public FilesystemCreateDirectoryWorker(final FilesystemOperations<?> fs, final FilesystemBuffers buffers, final FilesystemCache cache,
                                           final Path directory, final String region,
                                           final FilesystemFilenameBlacklist temporary, final TemporaryFileMarker marker) {
        super(directory, region);
        this.fs = fs;
        this.buffers = buffers;
        this.cache = cache;
        this.directory = directory;
        this.temporary = temporary;
        this.marker = marker;
    }

    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        try {
            // The metadata cache is cast to the raw Cache type to fit the CachingFindFeature
            // constructor, which is combined with a DefaultFindFeature for the session.
            final Find finder = new CachingFindFeature(session, (Cache) cache, new DefaultFindFeature(session));
            // An existing path fails with FileAlreadyExistsException before any create is
            // attempted.
            if(finder.find(directory)) {
                throw new FileAlreadyExistsException(directory.getAbsolute());
            }
            if(this.isSupported(session, directory)) {
                final Path target = super.run(session);
                // When the create returned no attributes, a separate AttributesFinder lookup
                // supplies them, so callers get a populated path.
                if(PathAttributes.EMPTY.equals(target.attributes())) {
                    return target.withAttributes(session.getFeature(AttributesFinder.class).find(target));
                }
                return target;
            }
            // Mark temporary file
            marker.set(directory);
            // The buffer entry uses a reference that respects the protocol's case sensitivity. The
            // unchanged path is returned, since nothing was sent to the server.
            // FilesystemDeleteWorker later drops such marked paths without a server delete.
            buffers.getOrCreate(new FilesystemCacheReference(directory, fs.getHost().getProtocol().getCaseSensitivity()));
            return directory;
        }
        catch(NotfoundException e) {
            throw new AccessDeniedException(e.getDetail(), e);
        }
    }

    /**
     * Both checks must pass: the Directory feature must accept the name under the parent, and the
     * path must not be on the temporary blacklist. Failing either sends run down the placeholder
     * branch.
     */
    private boolean isSupported(final Session<?> session, final Path file) {
        if(!session.getFeature(Directory.class).isSupported(file.getParent(), Optional.of(file.getName()))) {
            log.warn("Filename {} not supported", file.getName());
            return false;
        }
        if(temporary.contains(file)) {
            // File is on black list of temporary files
            return false;
        }
        return true;
    }

    @Override
    public Path initialize() {
        // No initial result; cleanup only acts on a non-null result.
        return null;
    }

    @Override
    public void cleanup(final Path result) {
        if(null != result) {
            // One timestamp is shared, so the accessed, created and modified dates match exactly.
            final long time = System.currentTimeMillis();
            log.debug("Update creation date in attributes for {} to {}", directory, time);
            final PathAttributes attr = result.attributes();
            attr.setAccessedDate(time);
            attr.setCreationDate(time);
            attr.setModificationDate(time);
            // Add new directory to cache
            cache.add(this, result);
            // Cache empty listing for new directory
            cache.put(result, new AttributedList<>());
        }
        super.cleanup(result);
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        // Workers for the same directory are equal regardless of region or any other field.
        if(!(o instanceof FilesystemCreateDirectoryWorker)) {
            return false;
        }
        FilesystemCreateDirectoryWorker that = (FilesystemCreateDirectoryWorker) o;
        return Objects.equals(directory, that.directory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(directory);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemCreateDirectoryWorker{");
        sb.append("directory=").append(directory);
        sb.append('}');
        return sb.toString();
    }
}
