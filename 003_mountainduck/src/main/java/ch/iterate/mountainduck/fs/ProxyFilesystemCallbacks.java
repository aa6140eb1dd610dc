/*
 * Passes every filesystem callback to a wrapped implementation, from lookup, open, read and write
 * to rename, delete, attributes, quota and locking. The one exception is open(workdir,
 * mountpoint), which returns this wrapper instead of the delegate's result. Every other method
 * returns the delegate's value unchanged and lets its exceptions propagate. Subclasses can
 * override single callbacks and call super for the default.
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
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class ProxyFilesystemCallbacks<Inode> implements FilesystemCallbacks<Inode> {

    /**
     * The single target of every call; being final, the wrapper always talks to the instance given
     * at construction.
     */
    private final FilesystemCallbacks<Inode> proxy;

    public ProxyFilesystemCallbacks(final FilesystemCallbacks<Inode> proxy) {
        this.proxy = proxy;
    }

    @Override
    public void invalidate(final Path parent) {
        proxy.invalidate(parent);
    }

    /**
     * The delegate's return value is dropped and this wrapper is returned. A caller chaining off
     * open therefore keeps going through the proxy and any subclass overrides, rather than
     * reaching the delegate directly.
     */
    @Override
    public FilesystemCallbacks<Inode> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        proxy.open(workdir, mountpoint);
        return this;
    }

    @Override
    public void close() throws BackgroundException {
        proxy.close();
    }

    @Override
    public Path find(final Path directory, final String filename, final Flags lookup) throws BackgroundException {
        return proxy.find(directory, filename, lookup);
    }

    @Override
    public MarkerBuffer buffer(final Path file) throws BackgroundException {
        return proxy.buffer(file);
    }

    /**
     * Mode flags, status and application are forwarded as given; nothing is checked here, so a
     * null status or an empty flag set reaches the delegate unchanged.
     */
    @Override
    public void open(final Path file, final EnumSet<Mode> flags, final Long status, final Application application) throws BackgroundException {
        proxy.open(file, flags, status, application);
    }

    @Override
    public boolean contains(final Path file, final Mode flags) throws BackgroundException {
        return proxy.contains(file, flags);
    }

    /**
     * closeHandle is passed on as is, and the resulting transfer status is whatever the delegate
     * returns.
     */
    @Override
    public TransferStatus close(final Path file, final Mode flags, final Application application, final boolean closeHandle) throws BackgroundException {
        return proxy.close(file, flags, application, closeHandle);
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        return proxy.touch(file);
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        proxy.truncate(file, size);
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        return proxy.mkdir(directory);
    }

    @Override
    public Inode symlink(final Path target, final Path name) throws BackgroundException {
        return proxy.symlink(target, name);
    }

    /**
     * The returned map is the delegate's result for the rename, forwarded without merging.
     */
    @Override
    public Map<Path, Path> rename(final Path origin, final Path rename) throws BackgroundException {
        return proxy.rename(origin, rename);
    }

    @Override
    public Set<Path> delete(final Path origin, final boolean open) throws BackgroundException {
        return proxy.delete(origin, open);
    }

    /**
     * The returned listener is the delegate's result, not necessarily the one passed in.
     */
    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        return proxy.list(directory, listener, filter);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Path file) {
        return proxy.type(file);
    }

    /**
     * Lookup flags pass through to the delegate, which decides how attributes are resolved.
     */
    @Override
    public PathAttributes getattr(final Path file, final Flags flags) throws BackgroundException {
        return proxy.getattr(file, flags);
    }

    @Override
    public boolean setattr(final Path file, final Long status, final Long modified, final Long accessed) throws BackgroundException {
        return proxy.setattr(file, status, modified, accessed);
    }

    @Override
    public boolean setattr(final Path file, final Permission status) throws BackgroundException {
        return proxy.setattr(file, status);
    }

    /**
     * Argument order differs between the two byte-array methods: read takes offset before length,
     * while write takes length before offset. Each is forwarded in its own order.
     */
    @Override
    public int read(final Path file, final byte[] buffer, final long offset, final int length) throws BackgroundException {
        return proxy.read(file, buffer, offset, length);
    }

    @Override
    public void read(final Path file, final Local local, final Application application, final StreamProgress callback, final StreamCancelation cancel, final StreamListener listener) throws BackgroundException {
        proxy.read(file, local, application, callback, cancel, listener);
    }

    @Override
    public int write(final Path file, final byte[] buffer, final int length, final long offset) throws BackgroundException {
        return proxy.write(file, buffer, length, offset);
    }

    @Override
    public void write(final Path file, final Local local, final Application application, final StreamProgress callback, final StreamCancelation cancel, final StreamListener listener) throws BackgroundException {
        proxy.write(file, local, application, callback, cancel, listener);
    }

    @Override
    public Quota.Space quota(final Path workdir, final Flags lookup) throws BackgroundException {
        return proxy.quota(workdir, lookup);
    }

    /**
     * The lock token from the delegate is returned untouched. unlock and getLock go to the same
     * delegate, so lock state lives only there.
     */
    @Override
    public Object lock(final Path file) throws BackgroundException {
        return proxy.lock(file);
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        proxy.unlock(file);
    }

    @Override
    public String getLock(final Path file) {
        return proxy.getLock(file);
    }
}
