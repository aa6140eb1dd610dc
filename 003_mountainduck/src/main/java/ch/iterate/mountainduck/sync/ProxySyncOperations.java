/*
 * Forwards every SyncOperations method, including shutdown and the batch variants, unchanged to
 * one wrapped instance. It is a base for decorators such as LoggingSyncOperations, which override
 * a method, add behaviour and call super. Overriding the batch defaults matters: without it, a
 * subclass would inherit the interface's UnsupportedException even when the wrapped implementation
 * supports batches. The wrapped instance is fixed at construction and not null-checked, so a null
 * proxy fails with NullPointerException on the first call rather than at construction.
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

public class ProxySyncOperations implements SyncOperations {
    /**
     * The only state, and final, so the delegation target never changes; because it is private,
     * subclasses reach it only through super calls.
     */
    private final SyncOperations proxy;

    public ProxySyncOperations(final SyncOperations proxy) {
        this.proxy = proxy;
    }

    /**
     * Shutdown is forwarded so that wrapping does not swallow the delegate's cleanup; the
     * interface default would make it a no-op.
     */
    @Override
    public void shutdown() {
        proxy.shutdown();
    }

    @Override
    public void purge(final Local local, final Path file) throws BackgroundException {
        proxy.purge(local, file);
    }

    @Override
    public void read(final Local local, final Path file) throws BackgroundException {
        proxy.read(local, file);
    }

    /**
     * Without this override the interface default would throw UnsupportedException whatever the
     * wrapped instance supports; the same applies to batch write, queued rename and list delete
     * below.
     */
    @Override
    public void read(final List<TransferItem> files, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final StreamCancelation cancel) throws BackgroundException {
        proxy.read(files, discard, progress, error, cancel);
    }

    @Override
    public void write(final Local local, final Path file, final Application application) throws BackgroundException {
        proxy.write(local, file, application);
    }

    @Override
    public void write(final List<TransferItem> files, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final QueueCoalescedCallback coalesce, final StreamCancelation cancel, final Application application) throws BackgroundException {
        proxy.write(files, discard, progress, error, coalesce, cancel, application);
    }

    /**
     * Arguments are passed unchanged and in the same order, so the lock id and status reach the
     * wrapped implementation exactly as given.
     */
    @Override
    public void rename(final Local local, final Local renamed, final Path file, final Path renamed1, final String id, final FileStatusService.Status status) throws BackgroundException {
        proxy.rename(local, renamed, file, renamed1, id, status);
    }

    @Override
    public void rename(final Local local, final Local l, final Path source, final Path target, final String id, final QueueDiscardCallback listener) throws BackgroundException {
        proxy.rename(local, l, source, target, id, listener);
    }

    @Override
    public void delete(final Local local, final Path file, final String id, final FileStatusService.Status status) throws BackgroundException {
        proxy.delete(local, file, id, status);
    }

    @Override
    public void delete(final List<LockTransferItem> deletes, final QueueDiscardCallback listener) throws BackgroundException {
        proxy.delete(deletes, listener);
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        proxy.mkdir(local, directory);
    }

    @Override
    public void timestamp(final Local local, final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        proxy.timestamp(local, file, ctime, mtime, atime);
    }

    @Override
    public void chmod(final Local local, final Path file, final Permission permission) throws BackgroundException {
        proxy.chmod(local, file, permission);
    }

    @Override
    public void symlink(final Local local, final Local symlink, final Path file, final Path linkname) throws BackgroundException {
        proxy.symlink(local, symlink, file, linkname);
    }

    @Override
    public void lock(final Local local, final Path file) throws BackgroundException {
        proxy.lock(local, file);
    }

    @Override
    public void unlock(final Local local, final Path file, final String id) throws BackgroundException {
        proxy.unlock(local, file, id);
    }
}
