/*
 * Decorates another SyncOperations by writing one info entry to the "audit.sync" logger before
 * each operation, then forwarding the call through ProxySyncOperations to the wrapped instance.
 * Both single-item and batch variants are overridden, so every file operation is audited; shutdown
 * is not overridden and passes through unlogged. Because the entry is written before delegation, a
 * logged line records an attempt. It appears even when the wrapped call throws, including the
 * UnsupportedException of a disabled implementation.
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

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingSyncOperations extends ProxySyncOperations {
    /**
     * A named logger rather than the class logger, so audit output can be routed or silenced
     * separately by configuring "audit.sync".
     */
    private static final Logger audit = LogManager.getLogger("audit.sync");

    /**
     * Decorators can be chained; for example, wrapping DisabledSyncOperations logs each attempt
     * and then throws.
     */
    public LoggingSyncOperations(final SyncOperations proxy) {
        super(proxy);
    }

    /**
     * Only the Path argument is logged, never the Local; the same holds for every method here.
     */
    @Override
    public void purge(final Local local, final Path file) throws BackgroundException {
        audit.info("purge {}", file);
        super.purge(local, file);
    }

    @Override
    public void read(final Local local, final Path file) throws BackgroundException {
        audit.info("read {}", file);
        super.read(local, file);
    }

    /**
     * The list is formatted through its toString, so the entry grows with the number of transfer
     * items; the callbacks and cancel handle are passed on but not logged.
     */
    @Override
    public void read(final List<TransferItem> downloads, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final StreamCancelation cancel) throws BackgroundException {
        audit.info("read {}", downloads);
        super.read(downloads, discard, progress, error, cancel);
    }

    @Override
    public void write(final Local local, final Path file, final Application application) throws BackgroundException {
        audit.info("write {}, application={}", file, application);
        super.write(local, file, application);
    }

    @Override
    public void write(final List<TransferItem> uploads, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final QueueCoalescedCallback coalesce, final StreamCancelation cancel, final Application application) throws BackgroundException {
        audit.info("write {}", uploads);
        super.write(uploads, discard, progress, error, coalesce, cancel, application);
    }

    /**
     * Logs source, target and status but not the lock id, whereas unlock below does log its id.
     */
    @Override
    public void rename(final Local local, final Local renamed, final Path file, final Path renamed1, final String id, final FileStatusService.Status status) throws BackgroundException {
        audit.info("rename {}, {}, status={}", file, renamed1, status);
        super.rename(local, renamed, file, renamed1, id, status);
    }

    /**
     * The queued variant logs only source and target, neither the lock id nor the listener.
     */
    @Override
    public void rename(final Local local, final Local l, final Path source, final Path target, final String id, final QueueDiscardCallback listener) throws BackgroundException {
        audit.info("rename {}, {}", source, target);
        super.rename(local, l, source, target, id, listener);
    }

    @Override
    public void delete(final Local local, final Path file, final String id, final FileStatusService.Status status) throws BackgroundException {
        audit.info("delete {}, status={}", file, status);
        super.delete(local, file, id, status);
    }

    @Override
    public void delete(final List<LockTransferItem> deletes, final QueueDiscardCallback listener) throws BackgroundException {
        audit.info("delete {}", deletes);
        super.delete(deletes, listener);
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        audit.info("mkdir {}", directory);
        super.mkdir(local, directory);
    }

    /**
     * Each of the three times is logged by name even when null, appearing as null in the entry.
     */
    @Override
    public void timestamp(final Local local, final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        audit.info("timestamp {}, ctime={},mtime={},atime={}", file, ctime, mtime, atime);
        super.timestamp(local, file, ctime, mtime, atime);
    }

    @Override
    public void chmod(final Local local, final Path file, final Permission permission) throws BackgroundException {
        audit.info("chmod {}, permission={}", file, permission);
        super.chmod(local, file, permission);
    }

    @Override
    public void symlink(final Local local, final Local symlink, final Path file, final Path linkname) throws BackgroundException {
        audit.info("symlink {}, {}", file, linkname);
        super.symlink(local, symlink, file, linkname);
    }

    @Override
    public void lock(final Local local, final Path file) throws BackgroundException {
        audit.info("lock {}", file);
        super.lock(local, file);
    }

    @Override
    public void unlock(final Local local, final Path file, final String id) throws BackgroundException {
        audit.info("unlock {}, lockid={}", file, id);
        super.unlock(local, file, id);
    }
}
