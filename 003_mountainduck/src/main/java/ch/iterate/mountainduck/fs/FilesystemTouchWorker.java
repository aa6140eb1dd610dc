/*
 * Creates an empty file in one of two ways: on the server, or only locally as a marked temporary
 * file backed by a buffer. run first rejects a name that already exists unless that file is marked
 * temporary, then isSupported chooses the path. On the server path the attributes are completed
 * and a truncating write handle is opened at once. On the local path the file is marked and a
 * buffer is created, with no server call. cleanup stamps all three dates with the current time,
 * sets the size to zero, and adds the result to the shared cache.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.CachingFindFeature;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.features.Lock;
import ch.cyberduck.core.features.Touch;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.shared.DefaultFindFeature;
import ch.cyberduck.core.worker.TouchWorker;
import ch.iterate.mountainduck.exception.FileAlreadyExistsException;

import java.util.EnumSet;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemTouchWorker extends TouchWorker {
    private static final Logger log = LogManager.getLogger(FilesystemTouchWorker.class.getName());

    private final FilesystemOperations<?> fs;
    private final FilesystemBuffers buffers;
    private final FilesystemCache cache;
    private final Path file;
    /**
     * Names matching this list are never created on the server; isSupported checks it first.
     */
    private final FilesystemFilenameBlacklist temporary;
    /**
     * Names matching this list are always created on the server, unless they also match the
     * temporary list.
     */
    private final FilesystemFilenameBlacklist owner;
    private final Preferences preferences = PreferencesFactory.get();
    private final TemporaryFileMarker marker;

    public FilesystemTouchWorker(final FilesystemOperations<?> fs, final FilesystemBuffers buffers, final FilesystemCache cache, final Path file,
                                 final FilesystemFilenameBlacklist temporary, final FilesystemFilenameBlacklist owner, final TemporaryFileMarker marker) {
        super(file);
        this.fs = fs;
        this.buffers = buffers;
        this.cache = cache;
        this.file = file;
        this.temporary = temporary;
        this.owner = owner;
        this.marker = marker;
    }

    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        try {
            // Existence check answered from the shared cache where possible, falling back to a
            // lookup on the server; the raw casts only drop the generic types.
            final Find finder = new CachingFindFeature((Session) session, (Cache) cache, new DefaultFindFeature((Session) session));
            // An existing file is accepted only when it is marked temporary, i.e. it was created
            // earlier through the local buffer path. Touching the same server file twice throws
            // FileAlreadyExistsException.
            if(finder.find(file) && !marker.contains(file)) {
                throw new FileAlreadyExistsException(file.getAbsolute());
            }
            if(this.isSupported(session, file)) {
                final Path target = super.run(session);
                // Same fallback as for symlinks: empty attributes from the touch call are replaced
                // by a server lookup.
                if(PathAttributes.EMPTY.equals(target.attributes())) {
                    target.withAttributes(session.getFeature(AttributesFinder.class).find(target));
                }
                // Open new write handle
                fs.open(target, EnumSet.of(FilesystemCallbacks.Mode.write_truncate), 0L, Application.notfound);
                return target;
            }
            else {
                // Mark file as temporary
                marker.set(file);
                // Create new handle from buffer.
                buffers.getOrCreate(new FilesystemCacheReference(file, fs.getHost().getProtocol().getCaseSensitivity()));
                return file;
            }
        }
        catch(NotfoundException e) {
            // Not-found failures during the check or the creation are rethrown as
            // AccessDeniedException, keeping the original detail text and cause.
            throw new AccessDeniedException(e.getDetail(), e);
        }
    }

    /**
     * Checks run in a fixed order: the temporary list returns false, the owner list returns true,
     * and the fs.touch.enable preference returns true. Otherwise the result is false. The Touch
     * feature query only decides whether a warning is logged.
     */
    private boolean isSupported(final Session<?> session, final Path file) {
        if(temporary.contains(file)) {
            // File has temporary filename
            return false;
        }
        if(owner.contains(file)) {
            return true;
        }
        if(preferences.getBoolean("fs.touch.enable")) {
            return true;
        }
        if(!session.getFeature(Touch.class).isSupported(file.getParent(), Optional.of(file.getName()))) {
            log.warn("Filename {} not supported", file.getName());
            return false;
        }
        return false;
    }

    /**
     * Returns null when the filesystem has no Lock feature; otherwise returns whatever lock id the
     * filesystem reports for the file.
     */
    protected String getLockId(final Path file) {
        if(null == fs.getFeature(Lock.class)) {
            return null;
        }
        return fs.getLock(file);
    }

    @Override
    public Path initialize() {
        return null;
    }

    @Override
    public void cleanup(final Path result) {
        // A null result skips the update, but the superclass cleanup below still runs.
        if(result != null) {
            final long time = System.currentTimeMillis();
            log.debug("Update creation date in attributes for {} to {}", result, time);
            // Reset dates and size in attributes
            final PathAttributes attr = result.attributes();
            attr.setAccessedDate(time);
            attr.setCreationDate(time);
            attr.setModificationDate(time);
            // Size is forced to zero, overriding any value from the earlier attribute lookup,
            // because the touched file has no content.
            attr.setSize(0L);
            cache.add(this, result);
        }
        super.cleanup(result);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemTouchWorker{");
        sb.append("fs=").append(fs);
        sb.append(", cache=").append(cache);
        sb.append(", file=").append(file);
        // The temporary list appears under the key blacklist; the owner list and marker are not
        // printed.
        sb.append(", blacklist=").append(temporary);
        sb.append('}');
        return sb.toString();
    }
}
