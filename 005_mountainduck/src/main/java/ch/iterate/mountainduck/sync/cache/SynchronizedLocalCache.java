/*
 * Wraps another LocalCache and forwards every call to it, serializing a subset of them on this
 * wrapper's own monitor. Calls that create, remove, rename or trash entries, read or change
 * attributes, list directories, and read or write file contents run inside synchronized (this), so
 * two such calls through the same wrapper never overlap. All other calls, such as path mapping,
 * quota, size conversion, open/close and locking, go straight to the proxy with no lock held.
 * Calls made on the proxy directly, bypassing this wrapper, are not serialized by it.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Synchronized instances of LocalCache by proxying them in a synchronized way
 */
public class SynchronizedLocalCache<Inode> implements LocalCache<Inode> {

    /**
     * The wrapped cache that does all the work; it is fixed at construction, and every method
     * reads it without holding the monitor.
     */
    private final LocalCache<Inode> proxy;

    /**
     * The proxy is stored as given with no null check, so a null proxy only fails on the first
     * forwarded call.
     */
    public SynchronizedLocalCache(LocalCache<Inode> proxy) {
        this.proxy = proxy;
    }

    /**
     * Like the other locked methods, this uses the wrapper instance as the monitor, so any outside
     * code that synchronizes on this object also excludes these calls.
     */
    @Override
    public void placeholder(Path file, PathAttributes attr) throws BackgroundException {
        synchronized (this) {
            proxy.placeholder(file, attr);
        }
    }

    /**
     * Returns the proxy's set unchanged; it is handed to the caller after the monitor is released.
     */
    @Override
    public Set<Path> trash(Path file) throws BackgroundException {
        synchronized (this) {
            return proxy.trash(file);
        }
    }

    /**
     * Runs without the monitor, so a quota change can happen while a locked operation is running
     * in the proxy.
     */
    @Override
    public LocalCache<Inode> withQuota(Quota.Space quota) {
        // Passes the quota on to the proxy and returns this wrapper.
        proxy.withQuota(quota);
        return this;
    }

    /**
     * Version and state are read without the monitor and may reflect a proxy that another thread
     * is changing at that moment.
     */
    @Override
    public Version version() {
        return proxy.version();
    }

    @Override
    public State getState() {
        return proxy.getState();
    }

    @Override
    public Inode touch(Path file) throws BackgroundException {
        synchronized (this) {
            return proxy.touch(file);
        }
    }

    /**
     * The second argument is forwarded as is; this wrapper gives no meaning to its value.
     */
    @Override
    public void truncate(Path file, long status) throws BackgroundException {
        synchronized (this) {
            proxy.truncate(file, status);
        }
    }

    @Override
    public Inode mkdir(Path file) throws BackgroundException {
        synchronized (this) {
            return proxy.mkdir(file);
        }
    }

    /**
     * Rename is held under the monitor for its whole run, so a getattr or list call through this
     * wrapper never sees it half done.
     */
    @Override
    public Map<Path, Path> rename(Path file, Path target) throws BackgroundException {
        synchronized (this) {
            return proxy.rename(file, target);
        }
    }

    @Override
    public Set<Path> delete(Path file) throws BackgroundException {
        synchronized (this) {
            return proxy.delete(file);
        }
    }

    @Override
    public Local getDirectory() {
        return proxy.getDirectory();
    }

    @Override
    public Long getSize() {
        return proxy.getSize();
    }

    /**
     * Returns whatever cache the proxy's open returns, not this wrapper, so later calls on that
     * result are not serialized here.
     */
    @Override
    public LocalCache<Inode> open(final Path root, final Local local) throws BackgroundException {
        return proxy.open(root, local);
    }

    @Override
    public void close() throws BackgroundException {
        proxy.close();
    }

    @Override
    public Path toRemote(final Path child) {
        return proxy.toRemote(child);
    }

    @Override
    public Local toMount(final Path remote) {
        return proxy.toMount(remote);
    }

    @Override
    public Local toLocal(final Path remote, final boolean create) {
        return proxy.toLocal(remote, create);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Path remote) {
        return proxy.type(remote);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Local local) {
        return proxy.type(local);
    }

    /**
     * Both getattr overloads lock, including the one on a Local that declares no checked
     * exception.
     */
    @Override
    public PathAttributes getattr(final Path remote, final boolean sync) throws BackgroundException {
        synchronized (this) {
            return proxy.getattr(remote, sync);
        }
    }

    @Override
    public PathAttributes getattr(final Local local) {
        synchronized (this) {
            return proxy.getattr(local);
        }
    }

    /**
     * Invalidation runs without the monitor and may interleave with a locked getattr or setattr on
     * the same path.
     */
    @Override
    public void invalidate(final Path remote) {
        proxy.invalidate(remote);
    }

    @Override
    public void setattr(final Path remote, final EnumSet<AbstractPath.Type> type, final PathAttributes status, final boolean force) {
        synchronized (this) {
            proxy.setattr(remote, type, status, force);
        }
    }

    /**
     * Lookup by name runs without the monitor, so its result can be outdated if a locked create,
     * rename or delete runs at the same time.
     */
    @Override
    public Path find(final Path directory, final String name, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        return proxy.find(directory, name, flags);
    }

    @Override
    public MarkerBuffer buffer(final Path remote) throws BackgroundException {
        return proxy.buffer(remote);
    }

    /**
     * Opening and closing handles (this overload and close(remote, ...) below) are not serialized,
     * while the read and write calls made on those handles are.
     */
    @Override
    public void open(final Path remote, final FilesystemCallbacks.Mode flags, final Long offset, final Application application) throws BackgroundException {
        proxy.open(remote, flags, offset, application);
    }

    @Override
    public boolean contains(final Path remote, final FilesystemCallbacks.Mode flags) throws BackgroundException {
        return proxy.contains(remote, flags);
    }

    @Override
    public Object close(final Path remote, final FilesystemCallbacks.Mode flags, final Application application, final boolean reuse) throws BackgroundException {
        return proxy.close(remote, flags, application, reuse);
    }

    @Override
    public Inode symlink(Path file, Path target) throws BackgroundException {
        synchronized (this) {
            return proxy.symlink(file, target);
        }
    }

    /**
     * The monitor covers only the call that produces the worker; whatever that worker does when it
     * is run later happens outside this lock.
     */
    @Override
    public Worker<AttributedList<Path>> list(final Path directory, final FilesystemListProgressListener listProgressListener, final long token) throws BackgroundException {
        synchronized (this) {
            return proxy.list(directory, listProgressListener, token);
        }
    }

    @Override
    public boolean setattr(Path file, long modified) throws BackgroundException {
        synchronized (this) {
            return proxy.setattr(file, modified);
        }
    }

    @Override
    public boolean setattr(Path file, Permission permission) throws BackgroundException {
        synchronized (this) {
            return proxy.setattr(file, permission);
        }
    }

    /**
     * The argument order here is offset then length, while write takes length then offset; each is
     * forwarded in its own order unchanged.
     */
    @Override
    public int read(Path file, byte[] b, long offset, int length) throws BackgroundException {
        synchronized (this) {
            return proxy.read(file, b, offset, length);
        }
    }

    @Override
    public int write(Path file, byte[] b, int length, long offset) throws BackgroundException {
        synchronized (this) {
            return proxy.write(file, b, length, offset);
        }
    }

    /**
     * Quota and the ciphertext/cleartext size conversions are forwarded without the monitor.
     */
    @Override
    public Quota.Space quota(final Path remote) throws BackgroundException {
        return proxy.quota(remote);
    }

    @Override
    public Local encrypt(final Local local, final Path remote) {
        return proxy.encrypt(local, remote);
    }

    @Override
    public long toCiphertextSize(final long cleartextFileSize) {
        return proxy.toCiphertextSize(cleartextFileSize);
    }

    @Override
    public long toCleartextSize(final long ciphertextFileSize) {
        return proxy.toCleartextSize(ciphertextFileSize);
    }

    /**
     * Path locks come from the proxy and are separate from this wrapper's monitor; holding one
     * does not block the synchronized methods here.
     */
    @Override
    public Object lock(final Path remote) throws BackgroundException {
        return proxy.lock(remote);
    }

    @Override
    public void unlock(final Path remote) throws BackgroundException {
        proxy.unlock(remote);
    }

    @Override
    public String getLock(final Path remote) {
        return proxy.getLock(remote);
    }
}
