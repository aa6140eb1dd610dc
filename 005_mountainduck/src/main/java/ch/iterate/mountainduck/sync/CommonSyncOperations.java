/*
 * Wraps another SyncOperations and adds two behaviours. First, it reports files whose remote
 * operation was canceled to the queue listener as local only. Second, it handles renames according
 * to the source's sync state and to whether the target name matches the temporary filename
 * patterns. A rename to a temporary name deletes the remote source, and any existing remote
 * target, and drops the target's metadata instead of moving anything. A rename of a local-only
 * item uploads or creates it at the new path, walking cached children listed through the cache
 * callback. The protected five-argument rename carries out these steps and calls back into this
 * class's own write and mkdir, so their cancel handling applies.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.sync.cache.CacheFindCallback;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.queue.SyncOperationExcludeException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.status.ChainedFileStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.RenameInProgressStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonSyncOperations extends ProxySyncOperations {
    private static final Logger log = LogManager.getLogger(CommonSyncOperations.class.getName());

    /**
     * Supplies the cached children that collect lists when a local-only directory is created
     * remotely.
     */
    private final CacheFindCallback cache;
    private final MetadataService<Path> metadata;
    /**
     * Temporary-name patterns; targets matching them are never uploaded by rename handling and are
     * skipped while walking directories.
     */
    private final FilesystemFilenameBlacklist temporary;
    /**
     * Told of local-only state whenever a remote operation is canceled.
     */
    private final SyncQueue.Listener listener;

    public CommonSyncOperations(final SyncOperations proxy, final CacheFindCallback cache,
                                final MetadataService<Path> metadata, final FilesystemFilenameBlacklist temporary, final SyncQueue.Listener listener) {
        super(proxy);
        this.cache = cache;
        this.metadata = metadata;
        this.temporary = temporary;
        this.listener = listener;
    }

    /**
     * Rethrows SyncOperationCanceledException after telling the listener the target is local only,
     * so callers still see the cancellation.
     */
    @Override
    public void write(final Local local, final Path target, final Application application) throws BackgroundException {
        try {
            super.write(local, target, application);
        }
        catch(SyncOperationCanceledException e) {
            log.warn("Notify listener for local only sync state of {}", target);
            listener.fileStatusChanged(Collections.singleton(target), Operation.write,
                new FileStatusService.Status(FileStatusService.SyncState.local));
            throw e;
        }
    }

    @Override
    public void write(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress,
                      final QueueErrorCallback error, final QueueCoalescedCallback coalesce,
                      final StreamCancelation cancel, final Application application) throws BackgroundException {
        // The caller's error callback is wrapped. Failures that DefaultFailureDiagnostics
        // classifies as skip also mark the operation's remote file as local.
        super.write(items, discard, progress, new QueueErrorCallback() {
            @Override
            public void operationFailed(SerializableOperation operation, BackgroundException failure) {
                switch(new DefaultFailureDiagnostics().determine(failure)) {
                    case skip:
                        log.warn("Notify listener for local only sync state of {}", operation.getRemote());
                        listener.fileStatusChanged(Collections.singleton(operation.getRemote()), Operation.write,
                                new FileStatusService.Status(FileStatusService.SyncState.local));
                }
                // Called outside the switch so the caller's callback receives every failure, not
                // only skipped ones.
                error.operationFailed(operation, failure);
            }
        }, coalesce, cancel, application);
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        // Same cancel handling as the single write, reported under the mkdir operation.
        try {
            super.mkdir(local, directory);
        }
        catch(SyncOperationCanceledException e) {
            log.warn("Notify listener for local only state of {}", directory);
            listener.fileStatusChanged(Collections.singleton(directory), Operation.mkdir,
                new FileStatusService.Status(FileStatusService.SyncState.local));
            throw e;
        }
    }

    @Override
    public void symlink(final Local lsource, final Local ltarget, final Path source, final Path target) throws BackgroundException {
        try {
            super.symlink(lsource, ltarget, source, target);
        }
        catch(SyncOperationCanceledException e) {
            // The symlink source, not its target, is the path reported as local only.
            log.warn("Notify listener for local only state of {}", source);
            listener.fileStatusChanged(Collections.singleton(source), Operation.symlink,
                new FileStatusService.Status(FileStatusService.SyncState.local));
            throw e;
        }
    }

    @Override
    public void rename(final Local lsource, final Local ltarget, final Path file, final Path target,
                       final String lockId, final FileStatusService.Status status) throws BackgroundException {
        try {
            log.debug("Rename file {} to {} with status {}", file, target, status);
            // Placeholder sources are renamed normally. Synced or in-progress sources get
            // temporary-name handling, and local-only sources are written fresh at the target. Any
            // other state does nothing.
            switch(status.getState()) {
                case placeholder:
                    log.debug("Regular rename from {} to {}", file, target);
                    super.rename(lsource, ltarget, file, target, lockId, status);
                    break;
                case inprogress:
                case synced:
                    if(temporary.contains(target)) {
                        // When the source name is on the skipmove list, the remote source is left
                        // in place and only the target's metadata is dropped.
                        if(FilesystemFilenameBlacklist.skipmove.contains(file)) {
                            log.warn("Skip deleting file {} on remote which is renamed to filename {} matching temporary pattern", file, target);
                            // Skip move and only exclude target from sync
                            this.rename(ltarget, target,
                                    Operation.exclude, null, status);
                        }
                        else {
                            // Check if destination file exists
                            final FileStatusService.Status before = new ChainedFileStatusService(
                                    new RenameInProgressStatusService(metadata),
                                    new WriteInProgressStatusService(metadata),
                                    new PlaceholderStatusService(metadata)).getStatus(target);
                            // Only a synced or placeholder target is deleted remotely first; in
                            // any other state the target is assumed absent on the server.
                            switch(before.getState()) {
                                case synced:
                                case placeholder:
                                    // Delete existing remote target
                                    log.debug("Delete existing target {} on server", target);
                                    this.rename(ltarget, target,
                                            Operation.delete, null, status);
                            }
                            // Delete existing remote source
                            log.warn("Delete source file {} on server renamed to {} matching temporary pattern", file, target);
                            // The source is deleted with the caller's lock id, since the source
                            // file may be locked.
                            this.rename(lsource, file,
                                    Operation.delete, lockId, status);
                            // Delete residual local metadata associated with temporary file
                            this.rename(ltarget, target,
                                    Operation.exclude, null, status);
                        }
                        // Thrown on both temporary-name branches to tell the caller the target is
                        // now excluded from sync rather than renamed.
                        throw new SyncOperationExcludeException().withFile(target);
                    }
                    else {
                        log.debug("Regular rename from {} to {}", file, target);
                        super.rename(lsource, ltarget, file, target, lockId, status);
                    }
                    break;
                // A local-only source never reached the server, so there is nothing to move
                // remotely. The target is uploaded or created as new, and lsource is not used.
                case local:
                    if(temporary.contains(target)) {
                        // Do not write local only file matching temporary pattern. Only exclude metadata.
                        log.warn("Skip remote operation for rename of {} to {}", file, target);
                        this.rename(ltarget, target, Operation.exclude, null, status);
                        throw new SyncOperationExcludeException().withFile(target);
                    }
                    if(file.isFile()) {
                        log.warn("Upload file {} to remote previously only in local cache as {}", target, file);
                        // This goes through this.write, so a cancellation marks the target local
                        // there and again in the outer catch under the rename operation.
                        this.rename(ltarget, target, Operation.write, null, status);
                    }
                    else {
                        log.warn("Create directory {} on remote previously only in local cache as {}", target, file);
                        this.rename(ltarget, target, Operation.mkdir, null, status);
                    }
                    break;
            }
        }
        catch(SyncOperationCanceledException e) {
            log.warn("Notify listener for local only state of {}", target);
            listener.fileStatusChanged(Collections.singleton(target), Operation.rename,
                new FileStatusService.Status(FileStatusService.SyncState.local));
            throw e;
        }
    }

    /**
     * Performs a single rename step on one path. The lockId is used only by delete, and status is
     * passed to delete and down to nested calls.
     */
    protected void rename(final Local local, final Path target, final Operation operation,
                          final String lockId, final FileStatusService.Status status) throws BackgroundException {
        switch(operation) {
            case write:
                log.debug("Write file {}", target);
                this.write(local, target, Application.notfound);
                break;
            case mkdir:
                log.debug("Create directory {}", target);
                this.mkdir(local, target);
                // After creating the directory, each cached descendant is replayed in parent-first
                // order: symbolic links lose only their metadata, directories are created, and
                // files are uploaded. Because collect already recurses, subdirectories use mkdir
                // directly rather than this method, so their children are not listed twice.
                final List<TransferItem> recursive = this.collect(target);
                log.debug("Collected files {} in directory {}", recursive, target);
                for(TransferItem item : recursive) {
                    if(temporary.contains(item.remote)) {
                        continue;
                    }
                    if(item.remote.isSymbolicLink()) {
                        this.rename(item.local, item.remote, Operation.exclude, null, status);
                        continue;
                    }
                    if(item.remote.isDirectory()) {
                        this.mkdir(item.local, item.remote);
                        continue;
                    }
                    this.rename(item.local, item.remote, Operation.write, null, status);
                }
                break;
            case delete:
                log.debug("Delete target {}", target);
                super.delete(local, target, lockId, status);
                break;
            case exclude:
                log.debug("Skip sync {}", target);
                // Exclude removes only the path's metadata entry and makes no remote call.
                metadata.delete(target, MetadataStorage.Key.metadata);
                break;
        }
    }

    /**
     * Builds a depth-first list of cached items under folder, with each parent before its
     * children. Temporary-named items and everything under them are left out. Example: a folder
     * holding directory b, which holds file c, yields [b, b/c].
     */
    private List<TransferItem> collect(Path folder) throws BackgroundException {
        List<TransferItem> children = new ArrayList<>();
        log.debug("List children for file {} with local only state in cache", folder);
        final List<TransferItem> list = cache.list(folder);
        for(TransferItem item : list) {
            if(temporary.contains(item.remote)) {
                log.warn("Skip local only file {}", item);
                continue;
            }
            children.add(item);
            // Symbolic links to directories are kept in the list but not descended into.
            if(item.remote.isDirectory() && !item.remote.isSymbolicLink()) {
                final List<TransferItem> recursive = this.collect(item.remote);
                log.debug("Add {} children in folder {}", recursive.size(), item);
                children.addAll(recursive);
            }
        }
        return children;
    }
}
