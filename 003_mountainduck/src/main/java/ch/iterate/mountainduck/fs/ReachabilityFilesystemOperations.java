/*
 * Guards each per-file operation of a wrapped filesystem with a reachability check on its host,
 * and refuses the call with ReachabilityOfflineException when the host is reported offline. Each
 * overridden operation hands a small callable to wrap, which runs check first and only then
 * invokes the same method on the wrapped operations, so while offline the wrapped method is never
 * entered. Mounting through open returns this wrapper, so later callbacks keep passing through the
 * checks. Closing the whole filesystem and resuming it skip the check, and a user-triggered resume
 * also notifies the reachability service before it delegates.
 */
package ch.iterate.mountainduck.fs;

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
import ch.cyberduck.core.threading.BackgroundExceptionCallable;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.service.FilesystemOperationsReachability;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fail with ReachabilityOfflineException if host is offline
 */
public class ReachabilityFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {
    private static final Logger log = LogManager.getLogger(ReachabilityFilesystemOperations.class.getName());

    /**
     * Kept alongside the reference given to super so this class can call the wrapped operations
     * and ask them for their host directly.
     */
    private final FilesystemOperations<Inode> proxy;
    /**
     * Asked for the host's status on every guarded call; nothing is cached in this class.
     */
    private final FilesystemOperationsReachability reachability;

    public ReachabilityFilesystemOperations(final FilesystemOperations<Inode> proxy, final FilesystemOperationsReachability reachability) {
        super(proxy);
        this.proxy = proxy;
        this.reachability = reachability;
    }

    /**
     * Lets the superclass mount, but returns this instead of the superclass result, so the
     * caller's callbacks object is this wrapper and later file calls still pass through the
     * reachability check.
     */
    @Override
    public FilesystemCallbacks<Inode> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        super.open(workdir, mountpoint);
        return this;
    }

    /**
     * Calls the wrapped close directly with no reachability check, so shutting down is not refused
     * while the host is offline.
     */
    @Override
    public void close() throws BackgroundException {
        proxy.close();
    }

    @Override
    public Future<Boolean> resume(final Filesystem.Resume cause) {
        log.debug("Resume {} with cause {}", this, cause);
        // Only a user-requested resume notifies the reachability service before delegating; any
        // other cause goes straight to the wrapped resume, and the returned future comes from
        // there.
        if(Filesystem.Resume.user == cause) {
            reachability.change();
        }
        return proxy.resume(cause);
    }

    private void check(final Path file) throws ReachabilityOfflineException {
        // No state is kept here, so the outcome follows whatever the service reports for the
        // wrapped host at the moment of each call.
        if(!reachability.isReachable(proxy.getHost())) {
            log.warn("Fail with reachability error for offline status of {}", proxy.getHost());
            // The exception carries the path the caller passed in; for directory-based calls that
            // is the directory, not a child entry.
            throw new ReachabilityOfflineException().withFile(file);
        }
    }

    private <T> T wrap(final Path file, final BackgroundExceptionCallable<T> operation) throws BackgroundException {
        // Checking first means an offline host never reaches the wrapped method; exceptions thrown
        // by the operation itself propagate unchanged.
        check(file);
        return operation.call();
    }

    @Override
    public void open(final Path file, final EnumSet<FilesystemCallbacks.Mode> flags, final Long allocate, final Application application) throws BackgroundException {
        // The Void callable returns null only to satisfy the generic signature, and the result of
        // wrap is discarded.
        this.wrap(file, new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.open(file, flags, allocate, application);
                return null;
            }
        });
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application) throws BackgroundException {
        return this.wrap(file, new BackgroundExceptionCallable<TransferStatus>() {
            @Override
            public TransferStatus call() throws BackgroundException {
                return proxy.close(file, flags, application);
            }
        });
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        // Same guard as the three-argument close; releaseLock is forwarded as given.
        return this.wrap(file, new BackgroundExceptionCallable<TransferStatus>() {
            @Override
            public TransferStatus call() throws BackgroundException {
                return proxy.close(file, flags, application, releaseLock);
            }
        });
    }

    @Override
    public Path find(final Path directory, final String filename) throws BackgroundException {
        // The check is tied to the directory, so an offline failure reports the directory, not the
        // filename being looked up.
        return this.wrap(directory, new BackgroundExceptionCallable<Path>() {
            @Override
            public Path call() throws BackgroundException {
                return proxy.find(directory, filename);
            }
        });
    }

    @Override
    public Path find(final Path directory, final String filename, final Flags flags) throws BackgroundException {
        return this.wrap(directory, new BackgroundExceptionCallable<Path>() {
            @Override
            public Path call() throws BackgroundException {
                return proxy.find(directory, filename, flags);
            }
        });
    }

    @Override
    public PathAttributes getattr(final Path file, final Flags flags) throws BackgroundException {
        // Metadata lookups are guarded too, so they also fail while the host is offline.
        return this.wrap(file, new BackgroundExceptionCallable<PathAttributes>() {
            @Override
            public PathAttributes call() throws BackgroundException {
                return proxy.getattr(file, flags);
            }
        });
    }

    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        return this.wrap(file, new BackgroundExceptionCallable<PathAttributes>() {
            @Override
            public PathAttributes call() throws BackgroundException {
                return proxy.getattr(file);
            }
        });
    }

    @Override
    public boolean setattr(final Path file, final long timestamp) throws BackgroundException {
        return this.wrap(file, new BackgroundExceptionCallable<Boolean>() {
            @Override
            public Boolean call() throws BackgroundException {
                return proxy.setattr(file, timestamp);
            }
        });
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        return this.wrap(file, new BackgroundExceptionCallable<Boolean>() {
            @Override
            public Boolean call() throws BackgroundException {
                return proxy.setattr(file, ctime, mtime, atime);
            }
        });
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        return this.wrap(file, new BackgroundExceptionCallable<Boolean>() {
            @Override
            public Boolean call() throws BackgroundException {
                return proxy.setattr(file, permission);
            }
        });
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        return this.wrap(file, new BackgroundExceptionCallable<Inode>() {
            @Override
            public Inode call() throws BackgroundException {
                return proxy.touch(file);
            }
        });
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        this.wrap(file, new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.truncate(file, size);
                return null;
            }
        });
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        return this.wrap(directory, new BackgroundExceptionCallable<Inode>() {
            @Override
            public Inode call() throws BackgroundException {
                return proxy.mkdir(directory);
            }
        });
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        // Only the link path is attached to an offline error; target is just forwarded.
        return this.wrap(file, new BackgroundExceptionCallable<Inode>() {
            @Override
            public Inode call() throws BackgroundException {
                return proxy.symlink(file, target);
            }
        });
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        // An offline failure names the source path; the target appears only in the forwarded call.
        return this.wrap(file, new BackgroundExceptionCallable<Map<Path, Path>>() {
            @Override
            public Map<Path, Path> call() throws BackgroundException {
                return proxy.rename(file, target);
            }
        });
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        return this.wrap(file, new BackgroundExceptionCallable<Set<Path>>() {
            @Override
            public Set<Path> call() throws BackgroundException {
                return proxy.delete(file, recursive);
            }
        });
    }

    @Override
    public int read(final Path file, final byte[] chunk, final long offset, final int count) throws BackgroundException {
        // The wrapped read returns an int, so the boxed Integer is never null when it is unboxed
        // on return.
        return this.wrap(file, new BackgroundExceptionCallable<Integer>() {
            @Override
            public Integer call() throws BackgroundException {
                return proxy.read(file, chunk, offset, count);
            }
        });
    }

    @Override
    public void read(final Path file, final Local target, final Application application, final StreamProgress progress,
                     final StreamCancelation cancelation, final StreamListener listener) throws BackgroundException {
        // The streaming read is refused before anything is passed on, so progress, cancelation and
        // listener are not touched while offline.
        this.wrap(file, new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.read(file, target, application, progress, cancelation, listener);
                return null;
            }
        });
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        return this.wrap(file, new BackgroundExceptionCallable<Integer>() {
            @Override
            public Integer call() throws BackgroundException {
                return proxy.write(file, chunk, count, offset);
            }
        });
    }

    @Override
    public void write(final Path file, final Local source, final Application application, final StreamProgress progress,
                      final StreamCancelation cancelation, final StreamListener listener) throws BackgroundException {
        // Like the streaming read, the upload is refused up front and source is never handed to
        // the wrapped write while offline.
        this.wrap(file, new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.write(file, source, application, progress, cancelation, listener);
                return null;
            }
        });
    }

    @Override
    public Object lock(final Path file) throws BackgroundException {
        // Lock and unlock are both guarded, so a lock taken while online cannot be released
        // through this class once the host is reported offline.
        return this.wrap(file, new BackgroundExceptionCallable<Object>() {
            @Override
            public Object call() throws BackgroundException {
                return proxy.lock(file);
            }
        });
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        this.wrap(file, new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.unlock(file);
                return null;
            }
        });
    }

    @Override
    public Quota.Space quota(final Path workdir, final Flags flags) throws BackgroundException {
        // Quota is checked against the working directory passed in, which is also the path named
        // in an offline error.
        return this.wrap(workdir, new BackgroundExceptionCallable<Quota.Space>() {
            @Override
            public Quota.Space call() throws BackgroundException {
                return proxy.quota(workdir, flags);
            }
        });
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener) throws BackgroundException {
        // The listener returned is the one the wrapped list returns; when offline, this call hands
        // the listener to nothing.
        return this.wrap(directory, new BackgroundExceptionCallable<FilesystemListProgressListener>() {
            @Override
            public FilesystemListProgressListener call() throws BackgroundException {
                return proxy.list(directory, listener);
            }
        });
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        return this.wrap(directory, new BackgroundExceptionCallable<FilesystemListProgressListener>() {
            @Override
            public FilesystemListProgressListener call() throws BackgroundException {
                return proxy.list(directory, listener, filter);
            }
        });
    }

    @Override
    public String toString() {
        // Shows both the wrapped operations and the reachability service; the resume debug log
        // prints this.
        final StringBuilder sb = new StringBuilder("ReachabilityFilesystemOperations{");
        sb.append("proxy=").append(proxy);
        sb.append(", reachability=").append(reachability);
        sb.append('}');
        return sb.toString();
    }
}
