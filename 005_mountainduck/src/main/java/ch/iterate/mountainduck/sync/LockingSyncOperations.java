/*
 * Serializes sync operations per remote path. Each method acquires a path lock on its remote Path
 * before calling the superclass and releases it in a finally block; if acquisition fails, it
 * throws SyncOperationCanceledException without forwarding. Purge, lock, unlock and the batch
 * delete take the single option; read, write, mkdir, timestamp, chmod and symlink take shared;
 * rename and the single-file delete take branch. Batch methods acquire every item in list order
 * and, on the first failure, release only the ones already held. When the wrapped call throws
 * LockedException, write, rename, delete, timestamp and chmod first discard the locally stored
 * lock id through stale and then rethrow.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.lock.PathLock;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.LockTransferItem;
import ch.iterate.mountainduck.sync.queue.MetadataLockQueueCallback;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LockingSyncOperations extends ProxySyncOperations {

    private static final Logger log = LogManager.getLogger(LockingSyncOperations.class);

    /**
     * Path lock used by every operation; the constructor stores the result of blocking() instead
     * of the instance passed in.
     */
    private final PathLock<Boolean> lock;
    /**
     * Metadata store holding the lock id recorded for each remote path; stale reads and deletes
     * it.
     */
    private final MetadataService<Path> metadata;
    /**
     * Receives the updated attributes of a path after its stale lock is discarded.
     */
    private final CacheCallbacks callbacks;

    public LockingSyncOperations(final SyncOperations proxy, final PathLock<Boolean> lock, final MetadataService<Path> metadata, final CacheCallbacks callbacks) {
        super(proxy);
        this.lock = lock.blocking();
        this.metadata = metadata;
        this.callbacks = callbacks;
    }

    /**
     * Called after the server reports a path as locked. It reads the stored lock id and does
     * nothing if none is stored, or if a rejected lockId was given and differs from it. Otherwise
     * it deletes the stored id and gives the cache the file's metadata with the lock id set to the
     * string true. Example: a stored abc is discarded when lockId is abc or null, and kept when
     * lockId is xyz.
     */
    private void stale(final Path file, final String lockId) throws BackgroundException {
        final String stored = new MetadataLockQueueCallback(metadata).getLock(file);
        if(null == stored) {
            log.debug("No stored lock for {} to discard", file);
            return;
        }
        // A null lockId, as passed by write, timestamp and chmod, matches any stored id.
        if(lockId != null && !lockId.equals(stored)) {
            log.warn("Keep stored lock {} for {} as rejected lock {} differs", stored, file, lockId);
            return;
        }
        log.warn("Discard stale lock {} for {}", stored, file);
        metadata.delete(file, MetadataStorage.Key.lockid);
        log.debug("Update attributes for {} as locked by another client", file);
        // In line with the log message, the file is marked as locked by another client, with the
        // literal value true standing in for an id.
        callbacks.setattr(file, metadata.getMetadata(file).setLockId(Boolean.TRUE.toString()), false);
    }

    /**
     * Releases the locks of the first count items only, to roll back a partial acquisition.
     * Example: for items A, B and C where acquiring C fails, acquired is 2, so A and B are
     * released and C, never held, is not.
     */
    private void release(final List<? extends TransferItem> items, final int count) {
        for(int i = 0; i < count; i++) {
            lock.release(items.get(i).remote);
        }
    }

    @Override
    public void purge(final Local local, final Path target) throws BackgroundException {
        // A refused lock ends the call with a cancellation before any purge work starts, and no
        // release is needed because nothing is held.
        if(!lock.acquire(target, PathLock.Option.single)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", target));
        }
        // The finally releases the lock whether purge returns or throws.
        try {
            super.purge(local, target);
        }
        finally {
            lock.release(target);
        }
    }

    @Override
    public void read(final Local target, final Path source) throws BackgroundException {
        if(!lock.acquire(source, PathLock.Option.shared)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", source));
        }
        try {
            super.read(target, source);
        }
        finally {
            lock.release(source);
        }
    }

    @Override
    public void read(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final StreamCancelation cancel) throws BackgroundException {
        // acquired counts the locks held so far, so a failure midway releases exactly those.
        int acquired = 0;
        for(TransferItem item : items) {
            if(!lock.acquire(item.remote, PathLock.Option.shared)) {
                this.release(items, acquired);
                throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", item.remote));
            }
            acquired++;
        }
        // The try begins only after every item is locked, so the finally may release every item.
        // An empty list acquires nothing and still forwards the call.
        try {
            super.read(items, discard, progress, error, cancel);
        }
        finally {
            for(TransferItem item : items) {
                lock.release(item.remote);
            }
        }
    }

    @Override
    public void write(final Local local, final Path target, final Application application) throws BackgroundException {
        if(!lock.acquire(target, PathLock.Option.shared)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", target));
        }
        try {
            super.write(local, target, application);
        }
        catch(LockedException e) {
            try {
                this.stale(target, null);
            }
            catch(BackgroundException d) {
                log.warn("Failure discarding stale lock for {}", target, d);
                e.addSuppressed(d);
            }
            throw e;
        }
        finally {
            lock.release(target);
        }
    }

    @Override
    public void write(final List<TransferItem> items, final QueueDiscardCallback discard, final QueueProgressCallback progress, final QueueErrorCallback error, final QueueCoalescedCallback coalesce, final StreamCancelation cancel, final Application application) throws BackgroundException {
        int acquired = 0;
        for(TransferItem item : items) {
            if(!lock.acquire(item.remote, PathLock.Option.shared)) {
                this.release(items, acquired);
                throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", item.remote));
            }
            acquired++;
        }
        try {
            super.write(items, discard, progress, error, coalesce, cancel, application);
        }
        catch(LockedException e) {
            // Stale handling runs only for a one-item batch, where the locked path is unambiguous.
            if(items.size() == 1) {
                try {
                    this.stale(items.get(0).remote, null);
                }
                catch(BackgroundException d) {
                    log.warn("Failure discarding stale lock for {}", items.get(0).remote, d);
                    e.addSuppressed(d);
                }
            }
            throw e;
        }
        finally {
            for(TransferItem item : items) {
                lock.release(item.remote);
            }
        }
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // Only the source path is locked for a rename; the target path is not acquired here.
        if(!lock.acquire(source, PathLock.Option.branch)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", source));
        }
        try {
            super.rename(local, ltarget, source, target, lockId, status);
        }
        catch(LockedException e) {
            try {
                // The caller's lockId is passed, so a stored lock is kept when it differs from the
                // lock the server rejected.
                this.stale(source, lockId);
            }
            catch(BackgroundException d) {
                log.warn("Failure discarding stale lock for {}", source, d);
                e.addSuppressed(d);
            }
            throw e;
        }
        finally {
            lock.release(source);
        }
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final QueueDiscardCallback listener) throws BackgroundException {
        if(!lock.acquire(source, PathLock.Option.branch)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", source));
        }
        try {
            super.rename(local, ltarget, source, target, lockId, listener);
        }
        catch(LockedException e) {
            try {
                this.stale(source, lockId);
            }
            catch(BackgroundException d) {
                log.warn("Failure discarding stale lock for {}", source, d);
                e.addSuppressed(d);
            }
            throw e;
        }
        finally {
            lock.release(source);
        }
    }

    @Override
    public void delete(final Local local, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // The single-file delete takes branch like rename and also passes its lockId to stale.
        if(!lock.acquire(target, PathLock.Option.branch)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", target));
        }
        try {
            super.delete(local, target, lockId, status);
        }
        catch(LockedException e) {
            try {
                this.stale(target, lockId);
            }
            catch(BackgroundException d) {
                log.warn("Failure discarding stale lock for {}", target, d);
                e.addSuppressed(d);
            }
            throw e;
        }
        finally {
            lock.release(target);
        }
    }

    @Override
    public void delete(final List<LockTransferItem> items, final QueueDiscardCallback listener) throws BackgroundException {
        int acquired = 0;
        for(TransferItem item : items) {
            // The batch delete uses the single option for each item, while the single-file delete
            // uses branch.
            if(!lock.acquire(item.remote, PathLock.Option.single)) {
                this.release(items, acquired);
                throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", item.remote));
            }
            acquired++;
        }
        try {
            super.delete(items, listener);
        }
        catch(LockedException e) {
            if(items.size() == 1) {
                try {
                    // The item's own lock id decides whether the stored lock is discarded.
                    this.stale(items.get(0).remote, items.get(0).getLockId());
                }
                catch(BackgroundException d) {
                    log.warn("Failure discarding stale lock for {}", items.get(0).remote, d);
                    e.addSuppressed(d);
                }
            }
            throw e;
        }
        finally {
            for(TransferItem item : items) {
                lock.release(item.remote);
            }
        }
    }

    @Override
    public void mkdir(final Local local, final Path target) throws BackgroundException {
        // Mkdir and symlink take shared locks but, unlike write, have no LockedException handling.
        if(!lock.acquire(target, PathLock.Option.shared)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", target));
        }
        try {
            super.mkdir(local, target);
        }
        finally {
            lock.release(target);
        }
    }

    @Override
    public void timestamp(final Local local, final Path target, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        if(!lock.acquire(target, PathLock.Option.shared)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", target));
        }
        try {
            super.timestamp(local, target, ctime, mtime, atime);
        }
        catch(LockedException e) {
            try {
                this.stale(target, null);
            }
            catch(BackgroundException d) {
                log.warn("Failure discarding stale lock for {}", target, d);
                e.addSuppressed(d);
            }
            throw e;
        }
        finally {
            lock.release(target);
        }
    }

    @Override
    public void chmod(final Local local, final Path target, final Permission permission) throws BackgroundException {
        if(!lock.acquire(target, PathLock.Option.shared)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", target));
        }
        try {
            super.chmod(local, target, permission);
        }
        catch(LockedException e) {
            try {
                this.stale(target, null);
            }
            catch(BackgroundException d) {
                log.warn("Failure discarding stale lock for {}", target, d);
                e.addSuppressed(d);
            }
            throw e;
        }
        finally {
            lock.release(target);
        }
    }

    @Override
    public void symlink(final Local lsource, final Local ltarget, final Path source, final Path target) throws BackgroundException {
        // The lock is taken on the remote target only; the source path is not locked.
        if(!lock.acquire(target, PathLock.Option.shared)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", target));
        }
        try {
            super.symlink(lsource, ltarget, source, target);
        }
        finally {
            lock.release(target);
        }
    }

    @Override
    public void lock(final Local local, final Path target) throws BackgroundException {
        // Lock and unlock hold the path lock only for the duration of the remote call and release
        // it in the finally.
        if(!lock.acquire(target, PathLock.Option.single)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", target));
        }
        try {
            super.lock(local, target);
        }
        finally {
            lock.release(target);
        }
    }

    @Override
    public void unlock(final Local local, final Path target, final String lockId) throws BackgroundException {
        if(!lock.acquire(target, PathLock.Option.single)) {
            throw new SyncOperationCanceledException(String.format("Failure obtaining lock for %s", target));
        }
        try {
            super.unlock(local, target, lockId);
        }
        finally {
            lock.release(target);
        }
    }
}
