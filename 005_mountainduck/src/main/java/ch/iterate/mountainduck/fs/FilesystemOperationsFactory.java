/*
 * Builds the layered filesystem operations used for one bookmark. A session-backed core is wrapped
 * for reachability and failure diagnostics, then the connect mode picks the middle layer, and the
 * result is wrapped again for fail-fast handling, path locking, directory generations and logging.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Host;
import ch.iterate.mountainduck.service.FileBadgeService;
import ch.iterate.mountainduck.service.FilesystemOperationsReachability;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.lock.PathLock;

public class FilesystemOperationsFactory {
    public static <Inode> FilesystemOperations<Inode> getDefault(final Controller controller,
                                                                 final Host bookmark,
                                                                 final ConnectMode mode,
                                                                 final FileidMapper<Inode> fileid,
                                                                 final FilesystemDirectoryGenerations generations,
                                                                 final FileBadgeService badge,
                                                                 final ReloadService reload,
                                                                 final ConnectCallback callback,
                                                                 final FilesystemSessionPool pool,
                                                                 final PathLock<Boolean> lock,
                                                                 final FilesystemOperationsReachability reachability) {
        // The same reachability object is given to both the reachability and the diagnostics
        // layers, and the same generations object later reaches the outer generations layer.
        final FilesystemOperations<Inode> operations = new FailureDiagnosticsFilesystemOperations<>(
                new ReachabilityFilesystemOperations<>(
                        new SessionFilesystemOperations<Inode>(controller,
                                bookmark,
                                pool,
                                fileid,
                                generations,
                                reload),
                        reachability),
                reachability);
        final FilesystemOperations<Inode> fs;
        switch(mode) {
            // Online mode only adds the disconnect-on-error layer on top of the core.
            case online:
                fs = new ConnectCallbackFilesystemOperations<>(operations, callback);
                break;
            // Integrated mode disables both buffers and cache on the core and adds no sync layer.
            case integrated:
                fs = operations
                    .withBuffers(FilesystemBuffers.disabled)
                    .withCache(FilesystemCache.disabled);
                break;
            // Any other mode disables only the cache and routes calls through the sync layer,
            // which shares the lock, generations, badge, reload and reachability objects with the
            // rest of the stack.
            default:
                fs = new SyncFilesystemOperations<>(operations
                    .withCache(FilesystemCache.disabled),
                    controller,
                    bookmark,
                    fileid,
                    generations,
                    badge,
                    reload,
                    lock,
                    reachability);
                break;
        }
        // The lock given to the locking layer is the same object passed to the sync layer, so both
        // work with one set of path locks.
        return new LoggingFilesystemOperations<>(
                new DirectoryGenerationsFilesystemOperations<>(
                        new LockingFilesystemOperations<>(
                                lock,
                                new FailFastFilesystemOperations<>(fs)
                        ), generations)
        );
    }
}
