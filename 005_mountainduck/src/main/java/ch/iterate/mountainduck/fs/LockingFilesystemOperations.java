/*
 * Forwards each overridden filesystem operation to a FilesystemCallbacks built from a PathLock and
 * the wrapped operations, so callers hold this one object while every overridden call reaches the
 * proxy through that wrapper. The constructor gives the same proxy to the superclass and to
 * LockingFilesystemCallbacks. Each override here forwards only to the latter, so any call this
 * class does not override is inherited and never passes through it. Lock, unlock and getLock are
 * forwarded the same way, so callers can take or query locks through this object too.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.sync.lock.PathLock;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class LockingFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {

    /**
     * Sole target of every override below. It is built once in the constructor around the same
     * proxy the superclass holds, so both wrap one underlying implementation.
     */
    private final FilesystemCallbacks<Inode> fs;

    public LockingFilesystemOperations(final PathLock<Boolean> lock, final FilesystemOperations<Inode> proxy) {
        super(proxy);
        // The lock is handed only to this wrapper; the superclass receives the bare proxy without
        // it.
        this.fs = new LockingFilesystemCallbacks<>(lock, proxy);
    }

    @Override
    public void invalidate(final Path workdir) {
        fs.invalidate(workdir);
    }

    @Override
    public FilesystemCallbacks<Inode> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        // The result of fs.open is discarded and this is returned, so the caller keeps its handle
        // on this object and later calls keep passing through the overrides here rather than
        // reaching fs or the proxy directly.
        fs.open(workdir, mountpoint);
        return this;
    }

    @Override
    public void close() throws BackgroundException {
        fs.close();
    }

    @Override
    public Path find(final Path directory, final String name) throws BackgroundException {
        return fs.find(directory, name);
    }

    @Override
    public Path find(final Path directory, final String name, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        return fs.find(directory, name, flags);
    }

    @Override
    public MarkerBuffer buffer(final Path file) throws BackgroundException {
        return fs.buffer(file);
    }

    @Override
    public void open(final Path file, final EnumSet<FilesystemCallbacks.Mode> flags, final Long allocate, final Application application) throws BackgroundException {
        fs.open(file, flags, allocate, application);
    }

    @Override
    public boolean contains(final Path file, final FilesystemCallbacks.Mode flags) throws BackgroundException {
        return fs.contains(file, flags);
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application) throws BackgroundException {
        return fs.close(file, flags, application);
    }

    /**
     * Same as the three-argument close, but the caller's releaseLock choice is passed straight
     * through to fs.
     */
    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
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
    public Inode mkdir(final Path file) throws BackgroundException {
        return fs.mkdir(file);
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
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        return fs.delete(file, recursive);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener) throws BackgroundException {
        return fs.list(directory, listener);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        return fs.list(directory, listener, filter);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Path workdir) {
        return fs.type(workdir);
    }

    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        return fs.getattr(file);
    }

    @Override
    public boolean setattr(final Path file, final Long created, final Long modified, final Long accessed) throws BackgroundException {
        return fs.setattr(file, created, modified, accessed);
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        return fs.setattr(file, permission);
    }

    @Override
    public int read(final Path file, final byte[] buffer, final long offset, final int length) throws BackgroundException {
        // Arguments are passed in the order buffer, offset, length.
        return fs.read(file, buffer, offset, length);
    }

    @Override
    public int write(final Path file, final byte[] buffer, final int length, final long offset) throws BackgroundException {
        // Unlike read, the order here is buffer, length, offset; the values are forwarded in
        // exactly the order they arrive, so callers must keep that order.
        return fs.write(file, buffer, length, offset);
    }

    @Override
    public Quota.Space quota(final Path file, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        return fs.quota(file, flags);
    }

    /**
     * Returns whatever object fs yields for the lock, typed only as Object here.
     */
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
    public String toString() {
        final StringBuilder sb = new StringBuilder("LockingFilesystemOperations{");
        // Only fs is printed; the lock and proxy show up only through fs's own string form.
        sb.append("fs=").append(fs);
        sb.append('}');
        return sb.toString();
    }
}
