/*
 * Guards each file operation of a wrapped callbacks object with a path lock taken before the call
 * and released in a finally block after it, so the lock is held only for that call. Reads, closes,
 * attribute changes and creation under a parent take shared locks, writes, truncation and lock
 * changes take single locks, and rename and delete take branch locks. When a lock cannot be
 * obtained, a ConnectionCanceledException naming the path is thrown and the delegate is not
 * called.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.sync.lock.PathLock;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Locking operations. Uses lock service to access and release locks.
 */
public class LockingFilesystemCallbacks<Inode> extends ProxyFilesystemCallbacks<Inode> {

    /**
     * Delegate
     */
    private final FilesystemCallbacks<Inode> proxy;

    /**
     * Lock service
     */
    private final PathLock<Boolean> lock;

    public LockingFilesystemCallbacks(final PathLock<Boolean> lock, final FilesystemCallbacks<Inode> proxy) {
        super(proxy);
        this.proxy = proxy;
        // The blocking view of the lock service is stored, and this same view is handed to list
        // listeners.
        this.lock = lock.blocking();
    }

    @Override
    public void open(final Path file, final EnumSet<Mode> flags, final Long allocate,
                     final Application application) throws BackgroundException {
        // A shared lock is used only when the flags contain nothing but read; an empty flag set
        // also counts as read-only, while read plus write takes a single lock.
        final PathLock.Option option = EnumSet.of(Mode.read).containsAll(flags) ? PathLock.Option.shared : PathLock.Option.single;
        if(!lock.acquire(file, option)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        // The lock covers only the open call itself and is released as soon as it returns or
        // throws, not held until close.
        try {
            proxy.open(file, flags, allocate, application);
        }
        finally {
            lock.release(file);
        }
    }

    @Override
    public TransferStatus close(final Path file, final Mode flags, final Application application,
                                final boolean releaseLock) throws BackgroundException {
        // Close takes a shared lock whatever the mode, and the releaseLock argument is passed on
        // unchanged without affecting this path lock.
        if(!lock.acquire(file, PathLock.Option.shared)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return proxy.close(file, flags, application, releaseLock);
        }
        finally {
            lock.release(file);
        }
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        // Creating a file locks its parent directory in shared mode rather than the new path.
        final Path parent = file.getParent();
        if(!lock.acquire(parent, PathLock.Option.shared)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", parent.getName()));
        }
        try {
            return proxy.touch(file);
        }
        finally {
            lock.release(parent);
        }
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        // Directory creation follows the same parent-locking rule as touch.
        final Path parent = directory.getParent();
        if(!lock.acquire(parent, PathLock.Option.shared)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", parent.getName()));
        }
        try {
            return proxy.mkdir(directory);
        }
        finally {
            lock.release(parent);
        }
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        // A symbolic link likewise locks only its parent.
        final Path parent = file.getParent();
        if(!lock.acquire(parent, PathLock.Option.shared)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", parent.getName()));
        }
        try {
            return proxy.symlink(file, target);
        }
        finally {
            lock.release(parent);
        }
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        // Branch locks are taken on the source and then the target, in that order.
        if(!lock.acquire(file, PathLock.Option.branch)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        if(!lock.acquire(target, PathLock.Option.branch)) {
            // The source lock is released before throwing so a failed target acquisition does not
            // leave the source locked.
            lock.release(file);
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", target.getName()));
        }
        try {
            return proxy.rename(file, target);
        }
        finally {
            lock.release(file);
            lock.release(target);
        }
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        // Deleting locks the path as a branch whether or not the delete is recursive.
        if(!lock.acquire(file, PathLock.Option.branch)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return proxy.delete(file, recursive);
        }
        finally {
            lock.release(file);
        }
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener,
                                               final Filter<Path> filter) throws BackgroundException {
        // Listing takes no lock here; the wrapping listener acquires a shared lock on the
        // directory at each reset and releases them at cleanup.
        return proxy.list(directory, new LockingFilesystemListProgressListener(listener, directory, lock), filter);
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime,
                           final Long atime) throws BackgroundException {
        // Both setattr overloads take a shared lock on the file itself.
        if(!lock.acquire(file, PathLock.Option.shared)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return proxy.setattr(file, ctime, mtime, atime);
        }
        finally {
            lock.release(file);
        }
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        if(!lock.acquire(file, PathLock.Option.shared)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return proxy.setattr(file, permission);
        }
        finally {
            lock.release(file);
        }
    }

    @Override
    public int read(final Path file, final byte[] buffer, final long offset, final int length) throws BackgroundException {
        // Each read acquires and releases its own shared lock rather than relying on a lock from
        // open.
        if(!lock.acquire(file, PathLock.Option.shared)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return proxy.read(file, buffer, offset, length);
        }
        finally {
            lock.release(file);
        }
    }

    @Override
    public int write(final Path file, final byte[] buffer, final int length, final long offset) throws BackgroundException {
        // Writes and truncation take a single lock on the file for each call.
        if(!lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return proxy.write(file, buffer, length, offset);
        }
        finally {
            lock.release(file);
        }
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        if(!lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            proxy.truncate(file, size);
        }
        finally {
            lock.release(file);
        }
    }

    @Override
    public Object lock(final Path file) throws BackgroundException {
        // Taking and dropping a file lock on the delegate is itself done under a single path lock.
        if(!lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return proxy.lock(file);
        }
        finally {
            lock.release(file);
        }
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        if(!lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            proxy.unlock(file);
        }
        finally {
            lock.release(file);
        }
    }
}
