/*
 * Guards sync calls against paths in a local-only sync state and cancels them instead of passing
 * them to the wrapped SyncOperations. Writes are checked against each ancestor from the target's
 * parent upward until the working-directory predicate accepts one. An ancestor blocks a write only
 * when its placeholder status is local and its write-in-progress status is unknown. Deletes and
 * renames use the status the caller passes in, chmod and timestamp look up the placeholder status
 * of the target alone, and lock and unlock use a chained status. Single calls throw
 * SyncOperationCanceledException; the batch write drops blocked items and reports them to the
 * error callback.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FilenameMatchPathPredicate;
import ch.iterate.mountainduck.fs.WorkdirRetrieval;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.status.ChainedFileStatusService;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;
import ch.iterate.mountainduck.sync.status.WriteInProgressStatusService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prevent sync operations for placeholders and status if one parent file is in local only sync state
 */
public class PlaceholderStatusSyncOperations extends ProxySyncOperations {
    private static final Logger log = LogManager.getLogger(PlaceholderStatusSyncOperations.class.getName());

    /**
     * Backs the status services, which are built anew for each check rather than kept as fields.
     */
    private final MetadataService<Path> metadata;
    /**
     * Supplies the working directory whose predicate ends the ancestor walk in both write methods.
     */
    private final WorkdirRetrieval workdir;

    public PlaceholderStatusSyncOperations(final SyncOperations proxy, final MetadataService<Path> metadata, final WorkdirRetrieval workdir) {
        super(proxy);
        this.metadata = metadata;
        this.workdir = workdir;
    }

    @Override
    public void write(final Local local, final Path target, final Application application) throws BackgroundException {
        // The walk starts at the parent, so the target's own status never blocks its write. For
        // example, a target /w/a/b/f checks /w/a/b, then /w/a, and so on until the predicate built
        // from the working directory accepts an ancestor.
        Path t = target.getParent();
        while(!new FilenameMatchPathPredicate(workdir.getWorkdir()).test(t)) {
            if(FileStatusService.SyncState.local == new PlaceholderStatusService(metadata).getStatus(t).getState()) {
                // A local-only ancestor whose write-in-progress state is anything other than
                // unknown does not block, and the walk moves on to the next ancestor.
                if(FileStatusService.SyncState.unknown == new WriteInProgressStatusService(metadata).getStatus(t).getState()) {
                    log.warn("Skip write of {} for local only {}", target, t);
                    // Thrown before super.write, so the wrapped operations never receive this
                    // write.
                    throw new SyncOperationCanceledException(String.format("Skip write operation %s with local only sync status", t));
                }
            }
            t = t.getParent();
        }
        super.write(local, target, application);
    }

    @Override
    public void write(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final QueueCoalescedCallback coalesce, final StreamCancelation cancel, final Application application) throws BackgroundException {
        // Works on a copy, so the caller's list is not changed while blocked items are removed.
        List<TransferItem> filtered = new ArrayList<>(items);
        for(Iterator<TransferItem> iter = filtered.iterator(); iter.hasNext(); ) {
            TransferItem item = iter.next();
            Path target = item.remote;
            Path t = target.getParent();
            while(!new FilenameMatchPathPredicate(workdir.getWorkdir()).test(t)) {
                if(FileStatusService.SyncState.local == new PlaceholderStatusService(metadata).getStatus(t).getState()) {
                    if(FileStatusService.SyncState.unknown == new WriteInProgressStatusService(metadata).getStatus(t).getState()) {
                        log.warn("Skip write of {} for local only {}", target, t);
                        // Removing through the iterator keeps the loop valid; removing from
                        // filtered directly would make the next iterator step throw
                        // ConcurrentModificationException.
                        iter.remove();
                        // A blocked item is reported through the error callback instead of thrown,
                        // so the rest of the batch still proceeds.
                        error.operationFailed(new SerializableOperation(Operation.write, item.local, target), new SyncOperationCanceledException(String.format("Skip write operation %s with local only sync status", t)).withFile(target));
                        // Leaves the ancestor walk at the first blocking ancestor, so each item is
                        // removed and reported at most once.
                        break;
                    }
                }
                t = t.getParent();
            }
        }
        // The delegate is not called at all when the input was empty or every item was blocked.
        if(!filtered.isEmpty()) {
            super.write(filtered, discard, progress, error, coalesce, cancel, application);
        }
    }

    @Override
    public void delete(final Local local, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // Decides on the state supplied by the caller and does no metadata lookup of its own.
        switch(status.getState()) {
            case local:
                log.warn("Skip delete for local only {}", target);
                throw new SyncOperationCanceledException(String.format("Skip delete operation with local only sync status for %s", target.getAbsolute()));
            default:
                super.delete(local, target, lockId, status);
        }
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // Like delete, this uses the caller's status, and only the local state cancels.
        switch(status.getState()) {
            case local:
                log.warn("Skip delete for local only {}", target);
                throw new SyncOperationCanceledException(String.format("Skip rename operation with local only sync status for %s", target.getAbsolute()));
            default:
                super.rename(local, ltarget, source, target, lockId, status);
        }
    }

    @Override
    public void chmod(final Local local, final Path target, final Permission permission) throws BackgroundException {
        // Only the target itself is checked here, not its ancestors.
        switch(new PlaceholderStatusService(metadata).getStatus(target).getState()) {
            case local:
                log.warn("Skip setting attributes {} for local only {}", permission, target);
                throw new SyncOperationCanceledException(String.format("Skip chmod operation with local only sync status for %s", target.getAbsolute()));
            default:
                super.chmod(local, target, permission);
        }
    }

    @Override
    public void timestamp(final Local local, final Path target, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        // Same rule as chmod: the target's own placeholder status decides, and the times are only
        // logged when the call is skipped.
        switch(new PlaceholderStatusService(metadata).getStatus(target).getState()) {
            case local:
                log.warn("Skip setting attributes {},{},{} for local only {}", ctime, mtime, atime, target);
                throw new SyncOperationCanceledException(String.format("Skip timestamp operation with local only sync status for %s", target.getAbsolute()));
            default:
                super.timestamp(local, target, ctime, mtime, atime);
        }
    }

    @Override
    public void lock(final Local local, final Path target) throws BackgroundException {
        // Status comes from a chain of the write-in-progress and placeholder services; only a
        // resulting local state cancels the lock.
        switch(new ChainedFileStatusService(new WriteInProgressStatusService(metadata), new PlaceholderStatusService(metadata)).getStatus(target).getState()) {
            case local:
                log.warn("Skip locking for local only {}", target);
                throw new SyncOperationCanceledException(String.format("Skip lock operation with local only sync status for %s", target.getAbsolute()));
            default:
                super.lock(local, target);
        }
    }

    @Override
    public void unlock(final Local local, final Path target, final String lockId) throws BackgroundException {
        // Uses the same chained status as lock, so lock and unlock are allowed or cancelled under
        // the same condition.
        switch(new ChainedFileStatusService(new WriteInProgressStatusService(metadata), new PlaceholderStatusService(metadata)).getStatus(target).getState()) {
            case local:
                log.warn("Skip unlocking for local only {}", target);
                throw new SyncOperationCanceledException(String.format("Skip unlock operation with local only sync status for %s", target.getAbsolute()));
            default:
                super.unlock(local, target, lockId);
        }
    }
}
