/*
 * Describes a mounted volume, with mount and unmount as the only lifecycle calls that every
 * implementation must supply. Nearly every other default forwards to the FilesystemOperations
 * returned by getOperations, which is looked up again on each call, so the operations object holds
 * the shared state: cache, queue, pool, status and generations. pause and resume first check the
 * current mount state and either delegate or return an already completed false future. UI
 * integration services default to disabled or directory-based implementations created anew on each
 * call.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.diagnostics.DisabledReachability;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.DisabledReloadService;
import ch.iterate.mountainduck.service.DisabledRevealService;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.google.common.util.concurrent.Futures;

import java.util.EnumSet;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface Filesystem extends MountStatus {
    /**
     * An interface field is implicitly public static final, so every implementation shares this
     * one logger named fs.
     */
    Logger log = LogManager.getLogger("fs");

    default Local mount(Path workdir) throws BackgroundException {
        // Mounting without options always means read-write.
        return this.mount(workdir, Options.readwrite);
    }

    Local mount(Path workdir, Options options) throws BackgroundException;

    void unmount() throws BackgroundException;

    default Local getMountpoint() {
        return this.getOperations().getMountpoint();
    }

    @Override
    default State getMountStatus() {
        return this.getOperations().getMountStatus();
    }

    default Host getHost() {
        return this.getOperations().getHost();
    }

    default ConnectMode getMode() {
        return this.getOperations().getMode();
    }

    FilesystemOperations<?> getOperations();

    /**
     * @return Transfer listener
     */
    default SyncQueue.Listener getListener() {
        return this.getOperations().getListener();
    }

    default FilesystemSessionPool getPool() {
        return this.getOperations().getPool();
    }

    default <T> T getFeature(Class<T> type) {
        return this.getOperations().getFeature(type);
    }

    default FilesystemCache getCache() {
        return this.getOperations().getCache();
    }

    default LocalCache<?> getLocalCache() {
        return this.getOperations().getLocalCache();
    }

    default CacheCallbacks getCacheCallbacks() {
        return this.getOperations().getCacheCallbacks();
    }

    default DirectoryIndexer getIndexer() {
        return this.getOperations().getIndexer();
    }

    default SyncQueue getQueue() {
        return this.getOperations().getQueue();
    }

    default SyncOperations getSyncOperations() {
        return this.getOperations().getSyncOperations();
    }

    default VaultRegistry getVaultRegistry() {
        return this.getOperations().getVaultRegistry();
    }

    default FileHistory getHistory() {
        return this.getOperations().getHistory();
    }

    default MetadataService<Path> getMetadataService() {
        return this.getOperations().getMetadataService();
    }

    /**
     * @return Currently assigned directory generations
     */
    default FilesystemDirectoryGenerations getGenerations() {
        return this.getOperations().getGenerations();
    }

    /**
     * @return Overlay icon badge for file
     */
    default FileOverlayIconService.Badge getBadge(Path file) {
        // Badges are derived from a recursive status query, unlike getStatus(file), which passes
        // no flags.
        return this.getOperations().getBadge(file, this.getOperations().getStatus(file, EnumSet.of(FileStatusService.Status.Flags.recursive)));
    }

    default FileStatusService.Status getStatus(Path file) {
        return this.getOperations().getStatus(file);
    }

    default FileStatusService.Status getStatus(Path file, EnumSet<FileStatusService.Status.Flags> flags) {
        return this.getOperations().getStatus(file, flags);
    }

    /**
     * @return Filename converter for this volume
     */
    default PathFilenameComposer getComposer() {
        return this.getOperations().getComposer();
    }

    default ReloadService getReloadService() {
        // Returns a new disabled instance on every call. Implementations that need real reloading
        // must override this and may want to cache the result.
        return new DisabledReloadService();
    }

    /**
     * @return Native file manager integration
     */
    default RevealService getRevealService() {
        return new DisabledRevealService();
    }

    /**
     * @return Volume handling in UI
     */
    default VolumeService getVolumeService() {
        return new DirectoryVolumeService();
    }

    default Reachability getReachabilityService() {
        return new DisabledReachability();
    }

    /**
     * Run optional initialization and setup routines after mounting
     *
     * @return Initialized file system for chaining
     * @throws BackgroundException Failed initialization
     */
    default Filesystem setup() throws BackgroundException {
        // The default does nothing and returns the receiver, so the call can be chained directly
        // after construction.
        return this;
    }

    default void monitor(final Path directory, final boolean enable) {
        this.getOperations().monitor(directory, enable);
    }

    default Future<Boolean> pause(final Pause cause) {
        // Pausing only makes sense for a volume that is running. Busy and idle delegate to the
        // operations, while closed yields a completed future holding false without touching them.
        final State status = this.getMountStatus();
        switch(status) {
            case busy:
            case idle: {
                final FilesystemOperations<?> operations = this.getOperations();
                log.info("pause {}, cause={}", operations, cause);
                return operations.pause(cause);
            }
            default: {
                return Futures.immediateFuture(false);
            }
        }
    }

    default Future<Boolean> resume(final Resume cause) {
        // Resume is the reverse of pause: it delegates only when the state is closed. For example,
        // calling resume on an idle volume returns false at once and leaves the operations
        // untouched.
        final State status = this.getMountStatus();
        switch(status) {
            case closed: {
                final FilesystemOperations<?> operations = this.getOperations();
                log.info("resume {}, cause={}", operations, cause);
                return operations.resume(cause);
            }
            default: {
                return Futures.immediateFuture(false);
            }
        }
    }

    enum Options {
        readwrite, readonly
    }

    enum State {
        closed, busy, idle
    }

    enum Pause {
        error, user, sleep, update, quit
    }

    enum Resume {
        auto, user
    }
}
