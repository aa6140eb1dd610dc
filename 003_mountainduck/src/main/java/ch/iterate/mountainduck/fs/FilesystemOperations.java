/*
 * Declares the contract of a mounted filesystem, which ties together the session pool, directory
 * cache, open readers, writers and buffers, sync queue, indexer, metadata service and file history
 * used by one mount. The with... methods return an instance configured with the given cache,
 * writers, readers or buffers. Host, vault registry and feature lookups all go through the session
 * pool. reverse maps an inode back to a remote path through the fileid mapper. Pause and resume
 * finish at once with true unless an implementation overrides them.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.FeatureFactory;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;

/**
 * Abstract filesystem
 *
 * @param <Inode> Inode type
 */
public interface FilesystemOperations<Inode> extends FilesystemCallbacks<Inode>, FileStatusService, FileOverlayIconService,
        WorkdirRetrieval, MountStatus, FeatureFactory {

    ConnectMode getMode();

    DirectoryIndexer getIndexer();

    SyncQueue getQueue();

    SyncOperations getSyncOperations();

    MetadataService<Path> getMetadataService();

    FilesystemCache getCache();

    FilesystemOperations<Inode> withCache(FilesystemCache cache);

    FilesystemOperations<Inode> withWriters(FilesystemWriters writers);

    FilesystemOperations<Inode> withReaders(FilesystemReaders readers);

    FilesystemOperations<Inode> withBuffers(FilesystemBuffers buffers);

    FilesystemDirectoryGenerations getGenerations();

    FileidMapper<Inode> getFileidMapper();

    PathFilenameComposer getComposer();

    FileHistory getHistory();

    LocalCache<?> getLocalCache();

    CacheCallbacks getCacheCallbacks();

    SyncQueue.Listener getListener();

    default Host getHost() {
        return this.getPool().getHost();
    }

    FilesystemSessionPool getPool();

    @Override
    default <T> T getFeature(final Class<T> type) {
        final FilesystemSessionPool pool = this.getPool();
        final T feature = pool.getHost().getProtocol().getFeature(type);
        if(null == feature) {
            return pool.getFeature(type);
        }
        return feature;
    }

    default VaultRegistry getVaultRegistry() {
        return this.getPool().getVaultRegistry();
    }

    Filesystem.State getMountStatus();

    Path getWorkdir();

    Local getMountpoint();

    FilesystemWriters writers();

    FilesystemReaders readers();

    FilesystemBuffers buffers();

    default Path reverse(final Inode inode) throws BackgroundException {
        return this.getFileidMapper().reverse(inode);
    }

    void monitor(Path root, boolean enable);

    /**
     * The default returns an already completed future holding true, so a caller waiting on it does
     * not block. resume behaves the same way.
     */
    default Future<Boolean> pause(final Filesystem.Pause cause) {
        return ConcurrentUtils.constantFuture(true);
    }

    default Future<Boolean> resume(final Filesystem.Resume cause) {
        return ConcurrentUtils.constantFuture(true);
    }
}
