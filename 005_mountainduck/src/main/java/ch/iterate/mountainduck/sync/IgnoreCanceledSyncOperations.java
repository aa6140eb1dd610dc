/*
 * Wraps another set of sync operations and turns a SyncOperationCanceledException from write,
 * rename, mkdir, timestamp, chmod, symlink or delete into a normal return, logging it only at
 * debug level. Lock and unlock log the same exception but rethrow it, so a caller never mistakes a
 * canceled lock or unlock for a completed one. Any other BackgroundException passes out of every
 * method unchanged, because only the cancellation type is caught. Read and purge are not
 * overridden here.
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
import ch.iterate.mountainduck.sync.queue.LockTransferItem;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ignore cancelled operations
 */
public class IgnoreCanceledSyncOperations extends ProxySyncOperations {

    private static final Logger log = LogManager.getLogger(IgnoreCanceledSyncOperations.class.getName());

    /**
     * The wrapped operations are handed to the superclass, and each override below goes through
     * the matching super method.
     */
    public IgnoreCanceledSyncOperations(final SyncOperations proxy) {
        super(proxy);
    }

    @Override
    public void write(final Local local, final Path target, final Application application) throws BackgroundException {
        // A cancellation ends here and the caller gets no error. LockingSyncOperations throws this
        // kind of exception when it cannot obtain a path lock.
        try {
            super.write(local, target, application);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }

    @Override
    public void write(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress,
                      final QueueErrorCallback error,
                      final QueueCoalescedCallback coalesce,
                      final StreamCancelation cancel, final Application application) throws BackgroundException {
        // On cancellation the whole batch call is dropped. This class sends nothing to the
        // discard, progress or error callbacks, so an unfinished item is reported only as far as
        // the wrapped call reported it before throwing.
        try {
            super.write(items, discard, progress, error, coalesce, cancel, application);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // Both rename overloads, the status one and the queue-listener one, swallow cancellation
        // the same way.
        try {
            super.rename(local, ltarget, source, target, lockId, status);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final QueueDiscardCallback listener) throws BackgroundException {
        try {
            super.rename(local, ltarget, source, target, lockId, listener);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        // A canceled directory creation returns as if it had succeeded, so the caller cannot take
        // the directory's existence for granted afterwards.
        try {
            super.mkdir(local, directory);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }

    @Override
    public void timestamp(final Local local, final Path target, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        try {
            super.timestamp(local, target, ctime, mtime, atime);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }

    @Override
    public void chmod(final Local local, final Path target, final Permission permission) throws BackgroundException {
        try {
            super.chmod(local, target, permission);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }

    @Override
    public void lock(final Local local, final Path target) throws BackgroundException {
        try {
            super.lock(local, target);
        }
        catch(SyncOperationCanceledException e) {
            // Unlike the other methods, the exception is logged and then thrown again, so a caller
            // relying on the lock sees that it was not obtained.
            log.debug("Throw {}", e.toString());
            throw e;
        }
    }

    @Override
    public void unlock(final Local local, final Path file, final String lockId) throws BackgroundException {
        try {
            super.unlock(local, file, lockId);
        }
        catch(SyncOperationCanceledException e) {
            // As with lock, a canceled unlock reaches the caller instead of looking like a
            // release.
            log.debug("Throw {}", e.toString());
            throw e;
        }
    }

    @Override
    public void symlink(final Local lsource, final Local ltarget, final Path source, final Path target) throws BackgroundException {
        try {
            super.symlink(lsource, ltarget, source, target);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }

    @Override
    public void delete(final List<LockTransferItem> items, final QueueDiscardCallback listener) throws BackgroundException {
        // A canceled batch delete is dropped as a whole, and this class reports nothing to the
        // listener for it.
        try {
            super.delete(items, listener);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }

    @Override
    public void delete(final Local local, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        try {
            super.delete(local, target, lockId, status);
        }
        catch(SyncOperationCanceledException e) {
            log.debug("Ignore {}", e.toString());
        }
    }
}
