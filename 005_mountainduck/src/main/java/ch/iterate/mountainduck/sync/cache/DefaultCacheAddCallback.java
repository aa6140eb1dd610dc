/*
 * Moves a finished download into its cache location and reports it as synced. The path-based
 * materialize first closes the cache handles for the file. It then copies the stored metadata of
 * the remote file onto the temporary file, flushes the remote metadata and renames the temporary
 * file to the destination. Last, it deletes the placeholder entry, which is the marker
 * isMaterialized looks for.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.local.Application;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.sync.metadata.DefaultMetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.metadata.MetadataStorageFactory;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCacheAddCallback implements CacheAddCallback {
    private static final Logger log = LogManager.getLogger(DefaultCacheAddCallback.class.getName());

    private final LocalCache<?> cache;

    private final MetadataService<Path> metadata;

    private final SyncQueue.Listener listener;

    public DefaultCacheAddCallback(final LocalCache<?> cache, final MetadataService<Path> metadata,
                                   final SyncQueue.Listener listener) {
        this.cache = cache;
        this.metadata = metadata;
        this.listener = listener;
    }

    @Override
    public void materialize(final Path file, final Local temporary, final Local destination) throws BackgroundException {
        // Both the read and the write handle for the file are closed before the temporary file
        // replaces the cached copy.
        cache.close(file, FilesystemCallbacks.Mode.read, Application.notfound);
        cache.close(file, FilesystemCallbacks.Mode.write, Application.notfound);
        try {
            final MetadataService<Local> local = new DefaultMetadataService(MetadataStorageFactory.get().open()).open(temporary.getParent());
            // Every metadata key with a stored value for the remote file is written for the
            // temporary file into the store of its parent directory; keys with no value are
            // skipped.
            for(MetadataStorage.Key key : MetadataStorage.Key.values()) {
                NSDictionary dict = this.metadata.read(file, key);
                if(null != dict) {
                    local.write(temporary, key, dict);
                }
            }
            local.close();
        }
        catch(IOException e) {
            // An IOException is mapped to a BackgroundException, so the rename below never runs
            // and the placeholder entry is kept.
            throw new DefaultIOExceptionMappingService().map(e);
        }
        log.info("Move file {} to {} in cache", file, destination);
        this.metadata.flush();
        // The placeholder entry is deleted only after this rename, so if the rename throws, the
        // entry stays and isMaterialized keeps returning false.
        temporary.rename(destination);
        // Mark as finished writing
        this.metadata.delete(file, MetadataStorage.Key.placeholder);
        listener.fileStatusChanged(Collections.singleton(file), Operation.read, new FileStatusService.Status(FileStatusService.SyncState.synced));
    }

    @Override
    public void materialize(final Path file, final MarkerBuffer buffer, final Local destination) throws BackgroundException {
        // Delegates to the interface default, then reports the file as synced, as the path-based
        // variant does.
        CacheAddCallback.super.materialize(file, buffer, destination);
        listener.fileStatusChanged(Collections.singleton(file), Operation.read, new FileStatusService.Status(FileStatusService.SyncState.synced));
    }

    /**
     * Returns true only when no placeholder entry is stored for the file and the destination
     * exists; a present file that still has a placeholder entry counts as not materialized.
     */
    @Override
    public boolean isMaterialized(final Path file, final Local destination) {
        // Test if no placeholder is present
        return null == metadata.read(file, MetadataStorage.Key.placeholder) && destination.exists();
    }
}
