/*
 * Runs each overridden cache operation while holding a PathLock reservation on the path it
 * targets, then delegates to the wrapped CacheCallbacks. Every method follows the same steps:
 * acquire with Option.single, throw ConnectionCanceledException if the acquire returns false, call
 * the delegate, and release in finally. The lock is injected, so all wrappers sharing one PathLock
 * instance exclude each other per path. Whether a denied acquire waits or fails at once depends on
 * the PathLock implementation passed in.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.sync.lock.PathLock;

import java.util.List;
import java.util.Set;

/**
 * Acquire lock for path before executing operation
 */
public class LockingCacheCallbacks extends ProxyCacheCallbacks {

    /**
     * The delegate that does the actual work; each overridden method calls it only between acquire
     * and release.
     */
    private final CacheCallbacks proxy;
    /**
     * A false result from this shared lock aborts the operation instead of letting the delegate
     * run without exclusion.
     */
    private final PathLock<Boolean> lock;

    public LockingCacheCallbacks(final CacheCallbacks proxy, final PathLock<Boolean> lock) {
        super(proxy);
        this.proxy = proxy;
        this.lock = lock;
    }

    @Override
    public void add(final Path file, final Local temporary, final Local destination) throws BackgroundException {
        // Acquisition happens before the try block, so release only runs after a successful
        // acquire.
        // Option.single matches only an equal path, not parents or children, so operations on
        // a folder and its contents do not exclude each other.
        if(!lock.acquire(file, PathLock.Option.single)) {
            // A denied lock surfaces as a canceled connection naming the file, and the delegate is
            // never called.
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            this.proxy.add(file, temporary, destination);
        }
        finally {
            // Released in finally so an exception from the delegate does not leave the path
            // reserved, which would deny later operations on it.
            this.lock.release(file);
        }
    }

    @Override
    public void add(final Path file, final MarkerBuffer buffer, final Local destination) throws BackgroundException {
        // Same guard as the Local-based add, keyed on the remote path only; the buffer and
        // destination are not reserved.
        if(!lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            this.proxy.add(file, buffer, destination);
        }
        finally {
            this.lock.release(file);
        }
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attributes, final boolean prune) throws BackgroundException {
        if(!this.lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return this.proxy.setattr(file, attributes, prune);
        }
        finally {
            this.lock.release(file);
        }
    }

    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        // Reads take the same lock as writes, so through this wrapper a getattr cannot interleave
        // with a setattr, delete or rename of the same path.
        if(!this.lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return this.proxy.getattr(file);
        }
        finally {
            this.lock.release(file);
        }
    }

    @Override
    public Set<Path> delete(final Path file) throws BackgroundException {
        if(!this.lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return this.proxy.delete(file);
        }
        finally {
            this.lock.release(file);
        }
    }

    @Override
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        // The timestamp is only passed through; the lock is keyed on the path alone.
        if(!this.lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return this.proxy.delete(timestamp, file);
        }
        finally {
            this.lock.release(file);
        }
    }

    @Override
    public boolean rename(final Path file, final Path target) throws BackgroundException {
        // Only the source path is reserved; the target is not locked, so an operation on the
        // target can run concurrently with the rename.
        if(!this.lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return this.proxy.rename(file, target);
        }
        finally {
            this.lock.release(file);
        }
    }

    @Override
    public Local find(final Path file) throws BackgroundException {
        if(!this.lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return this.proxy.find(file);
        }
        finally {
            this.lock.release(file);
        }
    }

    @Override
    public List<TransferItem> list(Path directory) throws BackgroundException {
        // Locks the directory path itself; the entries it returns are not reserved while listing.
        if(!this.lock.acquire(directory, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", directory.getName()));
        }
        try {
            return this.proxy.list(directory);
        }
        finally {
            this.lock.release(directory);
        }
    }

    @Override
    public List<TransferItem> list(Path directory, int skip, int limit) throws BackgroundException {
        // skip and limit go straight to the delegate; each page is a separate acquire and release,
        // so the directory can change between pages.
        if(!this.lock.acquire(directory, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", directory.getName()));
        }
        try {
            return this.proxy.list(directory, skip, limit);
        }
        finally {
            this.lock.release(directory);
        }
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        if(!lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            return this.proxy.placeholder(file, attr);
        }
        finally {
            this.lock.release(file);
        }
    }

    @Override
    public void truncate(Path file) throws BackgroundException {
        // As with the other mutations, truncation runs only after the path is reserved, and the
        // reservation is dropped even if it fails.
        if(!this.lock.acquire(file, PathLock.Option.single)) {
            throw new ConnectionCanceledException(String.format("Failure obtaining lock for %s", file.getName()));
        }
        try {
            this.proxy.truncate(file);
        }
        finally {
            this.lock.release(file);
        }
    }
}
