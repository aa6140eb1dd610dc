/*
 * Declares the synchronization operations that pair a Local file with a Path. The single-item
 * operations are abstract. shutdown and the batch, queue-driven variants of read, write, rename
 * and delete have defaults. An implementation must supply only the single-item set; it gets a
 * no-op shutdown and UnsupportedException for any batch variant it does not override.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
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

public interface SyncOperations {

    /**
     * For shutdown processing
     */
    default void shutdown() {
        // no op
    }

    void purge(Local local, Path file) throws BackgroundException;

    void read(Local local, Path file) throws BackgroundException;

    /**
     * Batch download with discard, progress and error callbacks plus a cancellation handle. The
     * default throws before touching any argument, so callers must expect UnsupportedException
     * unless an implementation overrides it.
     */
    default void read(List<TransferItem> files, QueueDiscardCallback discard, QueueProgressCallback progress, QueueErrorCallback error, StreamCancelation cancel) throws BackgroundException {
        throw new UnsupportedException();
    }

    void write(Local local, Path file, Application application) throws BackgroundException;

    default void write(List<TransferItem> files, QueueDiscardCallback discard, QueueProgressCallback progress, QueueErrorCallback error, QueueCoalescedCallback coalesce, StreamCancelation cancel, Application application) throws BackgroundException {
        throw new UnsupportedException();
    }

    /**
     * The two rename overloads differ only in their last parameter, a status or a discard
     * listener, so passing a bare null there does not compile without a cast.
     */
    void rename(Local local, Local renamed, Path file, Path renamed1, String lockId, FileStatusService.Status status) throws BackgroundException;

    default void rename(Local local, Local l, Path source, Path target, String lockId, QueueDiscardCallback listener) throws BackgroundException {
        throw new UnsupportedException();
    }

    void delete(Local local, Path file, String lockId, FileStatusService.Status status) throws BackgroundException;

    /**
     * Batch delete takes LockTransferItem entries, unlike the TransferItem lists of batch read and
     * write.
     */
    default void delete(List<LockTransferItem> items, QueueDiscardCallback listener) throws BackgroundException {
        throw new UnsupportedException();
    }

    void mkdir(Local local, Path directory) throws BackgroundException;

    void timestamp(Local local, Path file, Long ctime, Long mtime, Long atime) throws BackgroundException;

    void chmod(Local local, Path file, Permission permission) throws BackgroundException;

    void symlink(Local local, Local symlink, Path file, Path linkname) throws BackgroundException;

    void lock(Local file, Path local) throws BackgroundException;

    void unlock(Local file, Path remote, String id) throws BackgroundException;
}
