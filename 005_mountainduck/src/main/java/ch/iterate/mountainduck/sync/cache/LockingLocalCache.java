/*
 * Decorates a LocalCache so that its filesystem callback methods go through a
 * LockingFilesystemCallbacks built from the same PathLock and the wrapped cache. Placeholder,
 * trash and the setattr that takes a Local instead acquire the lock themselves around the
 * superclass call: the parent directory for the first two, the file itself for setattr. Each lock
 * taken here is released in a finally block, so an exception from the wrapped call still frees it.
 * A lock that cannot be acquired ends placeholder and trash with ConnectionCanceledException and
 * makes setattr return without applying anything.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.fs.LockingFilesystemCallbacks;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.sync.lock.PathLock;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class LockingLocalCache<Inode> extends ProxyLocalCache<Inode> {

    /**
     * The FilesystemCallbacks methods of this class delegate to this wrapper rather than to the
     * proxy directly, so those calls pass through LockingFilesystemCallbacks.
     */
    private final FilesystemCallbacks<Inode> fs;

    /**
     * Shared with the fs wrapper; acquire reports failure by returning false rather than throwing,
     * and each method below maps that result to its own failure handling.
     */
    private final PathLock<Boolean> lock;

    public LockingLocalCache(final PathLock<Boolean> lock, final LocalCache<Inode> proxy) {
        super(proxy);
        this.lock = lock;
        // Wraps proxy rather than this, so delegated calls reach the wrapped cache and do not loop
        // back into this class.
        this.fs = new LockingFilesystemCallbacks<>(lock, proxy);
    }

    @Override
    public void invalidate(final Path workdir) {
        fs.invalidate(workdir);
    }

    @Override
    public FilesystemCallbacks<Inode> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        // Returns this rather than anything from fs.open, so the caller keeps using this wrapper,
        // and its lock handling, for later calls.
        fs.open(workdir, mountpoint);
        return this;
    }

    @Override
    public void close() throws BackgroundException {
        fs.close();
    }

    @Override
    public Path find(final Path directory, final String filename) throws BackgroundException {
        return fs.find(directory, filename);
    }

    @Override
    public Path find(final Path directory, final String filename, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        return fs.find(directory, filename, flags);
    }

    @Override
    public MarkerBuffer buffer(final Path file) throws BackgroundException {
        return fs.buffer(file);
    }

    @Override
    public void open(final Path file, final FilesystemCallbacks.Mode flags, final Long allocate, Application application) throws BackgroundException {
        fs.open(file, flags, allocate, application);
    }

    @Override
    public boolean contains(final Path file, final FilesystemCallbacks.Mode flags) throws BackgroundException {
        return fs.contains(file, flags);
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, Application application) throws BackgroundException {
        return fs.close(file, flags, application);
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, Application application, final boolean releaseLock) throws BackgroundException {
        return fs.close(file, flags, application, releaseLock);
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        return fs.touch(file);
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        fs.truncate(file, size);
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        return fs.mkdir(directory);
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        return fs.symlink(file, target);
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        return fs.rename(file, target);
    }

    @Override
    public Set<Path> delete(final Path file) throws BackgroundException {
        return fs.delete(file);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener,
                                               final Filter<Path> filter) throws BackgroundException {
        return fs.list(directory, listener, filter);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Path file) {
        return fs.type(file);
    }

    @Override
    public PathAttributes getattr(final Path file, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        return fs.getattr(file, flags);
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        return fs.setattr(file, ctime, mtime, atime);
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        return fs.setattr(file, permission);
    }

    @Override
    public int read(final Path file, final byte[] chunk, final long offset, final int count) throws BackgroundException {
        return fs.read(file, chunk, offset, count);
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        return fs.write(file, chunk, count, offset);
    }

    @Override
    public Quota.Space quota(final Path workdir, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        return fs.quota(workdir, flags);
    }

    @Override
    public Object lock(final Path file) throws BackgroundException {
        return fs.lock(file);
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        fs.unlock(file);
    }

    @Override
    public String getLock(final Path file) {
        return fs.getLock(file);
    }

    @Override
    public void placeholder(final Path file, final PathAttributes attributes) throws BackgroundException {
        // The parent is locked rather than the file, so placeholder creation contends with
        // anything else that acquires the same directory.
        final Path parent = file.getParent();
        // A failed acquire becomes ConnectionCanceledException before the try, so
        // super.placeholder is never reached and no release is attempted for a lock that was never
        // taken.
        if(!lock.acquire(parent, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", parent.getName()));
        }
        try {
            super.placeholder(file, attributes);
        }
        finally {
            // Released in finally so a failing placeholder does not leave the directory locked.
            lock.release(parent);
        }
    }

    @Override
    public Set<Path> trash(final Path file) throws BackgroundException {
        final Path parent = file.getParent();
        // Same parent-lock pattern as placeholder; the set from super.trash is returned only after
        // the finally block has released the lock.
        if(!lock.acquire(parent, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", parent.getName()));
        }
        try {
            return super.trash(file);
        }
        finally {
            lock.release(parent);
        }
    }

    @Override
    public void setattr(final Path file, Local local, final PathAttributes attributes, final boolean deletelocalonly) {
        // This signature declares no checked exceptions. A failed acquire is therefore only
        // logged, and the attributes are not applied.
        if(!lock.acquire(file, PathLock.Option.single)) {
            log.error(String.format("Failure obtaining lock for %s", file.getName()));
            return;
        }
        try {
            super.setattr(file, local, attributes, deletelocalonly);
        }
        finally {
            lock.release(file);
        }
    }
}
