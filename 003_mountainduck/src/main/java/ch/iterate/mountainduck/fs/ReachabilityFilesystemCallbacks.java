/*
 * Gates the filesystem callbacks it overrides behind a reachability check for one bookmark before
 * delegating to the parent proxy class, and feeds network failures back into the shared
 * reachability state. Each override wraps its super call in an anonymous
 * BackgroundExceptionCallable and hands it to wrap. wrap first calls check, then runs the call,
 * and on a BackgroundException classified as a network failure resets the
 * StatefulProxyingReachability before rethrowing. After that reset the next call probes the host
 * again instead of trusting the cached verdict. The one exception is find with a flag other than
 * online, which skips the gate entirely.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ResolveFailedException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.threading.BackgroundExceptionCallable;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.service.StatefulProxyingReachability;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Inode is the node type that touch, mkdir and symlink return from the parent; this class passes
 * those values through unchanged.
 */
public class ReachabilityFilesystemCallbacks<Inode> extends ProxyFilesystemCallbacks<Inode> {
    private static final Logger log = LogManager.getLogger(ReachabilityFilesystemCallbacks.class.getName());

    private final Host bookmark;
    /**
     * Holds the cached verdict that check reads and wrap clears; it is passed in, so other holders
     * of the same instance see the same state.
     */
    private final StatefulProxyingReachability reachability;

    /**
     * Classifies a caught BackgroundException so wrap can tell network failures apart from all
     * other failures.
     */
    private final DefaultFailureDiagnostics diagnostics = new DefaultFailureDiagnostics();

    public ReachabilityFilesystemCallbacks(final Host bookmark, final FilesystemCallbacks<Inode> proxy, final StatefulProxyingReachability reachability) {
        super(proxy);
        this.bookmark = bookmark;
        this.reachability = reachability;

    }

    /**
     * @throws ResolveFailedException Disk offline because reachability test failed
     */
    private void check() throws ResolveFailedException {
        // isReachable answers from the cached verdict without contacting the host, except after a
        // reset or a change callback has cleared it.
        if(!reachability.isReachable(bookmark)) {
            if(log.isWarnEnabled()) {
                log.warn(String.format("Fail with reachability error for offline status of %s", bookmark));
            }
            // The cause is null because no lower exception exists; the message is the localized
            // "Offline" string from the "Disk" table.
            throw new ResolveFailedException(LocaleFactory.localizedString("Offline", "Disk"), null);
        }
    }

    private <T> T wrap(BackgroundExceptionCallable<T> operation) throws BackgroundException {
        // check runs before the try block, so its own ResolveFailedException bypasses the
        // diagnostics and never resets the state. Example: the state is true and a read fails with
        // a network error, so wrap resets it to null. The next call probes, gets false and caches
        // it. From then on every wrapped call throws Offline without reaching the host until the
        // state is changed from outside, by the monitor's change callback or setReachable.
        this.check();
        try {
            return operation.call();
        }
        catch(BackgroundException f) {
            // Only the network classification clears the cached state; every other classification
            // leaves it as is and the exception is rethrown unchanged. Exceptions that are not a
            // BackgroundException are not caught here and never reset the state.
            switch(diagnostics.determine(f)) {
                case network:
                    // Reset state for next access
                    this.reachability.reset();
                    break;
            }
            // Rethrow upstream
            throw f;
        }
    }

    @Override
    public void open(final Path file, final Mode flags, final Long allocate, final Application application) throws BackgroundException {
        // The anonymous callable returns null only to satisfy the Void type; wrap's result is
        // discarded.
        this.wrap(new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                ReachabilityFilesystemCallbacks.super.open(file, flags, allocate, application);
                return null;
            }
        });
    }

    @Override
    public TransferStatus close(final Path file, final Mode flags, final Application application) throws BackgroundException {
        // Both close overloads are gated, so closing while the cached state is unreachable fails
        // with the Offline error instead of reaching the parent.
        return this.wrap(new BackgroundExceptionCallable<TransferStatus>() {
            @Override
            public TransferStatus call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.close(file, flags, application);
            }
        });
    }

    @Override
    public TransferStatus close(final Path file, final Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<TransferStatus>() {
            @Override
            public TransferStatus call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.close(file, flags, application, releaseLock);
            }
        });
    }

    @Override
    public Path find(final Path directory, final String filename) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<Path>() {
            @Override
            public Path call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.find(directory, filename);
            }
        });
    }

    @Override
    public Path find(final Path directory, final String filename, final Flags flags) throws BackgroundException {
        // Only lookups with Flags.online go through the gate. Any other flag, including null,
        // calls the parent directly: there is no reachability check, and a network failure there
        // does not reset the state.
        if(flags == Flags.online) {
            return this.wrap(new BackgroundExceptionCallable<Path>() {
                @Override
                public Path call() throws BackgroundException {
                    return ReachabilityFilesystemCallbacks.super.find(directory, filename, flags);
                }
            });
        }
        return super.find(directory, filename, flags);
    }

    @Override
    public PathAttributes readattr(final Path file) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<PathAttributes>() {
            @Override
            public PathAttributes call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.readattr(file);
            }
        });
    }

    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<PathAttributes>() {
            @Override
            public PathAttributes call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.getattr(file);
            }
        });
    }

    @Override
    public boolean setattr(final Path file, final long timestamp) throws BackgroundException {
        // The parent's boolean is boxed into a Boolean by the callable and unboxed again on return
        // from wrap.
        return this.wrap(new BackgroundExceptionCallable<Boolean>() {
            @Override
            public Boolean call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.setattr(file, timestamp);
            }
        });
    }

    @Override
    public boolean setattr(final Path file, final Long creationTime, final Long modificationTime, final Long accessedTime) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<Boolean>() {
            @Override
            public Boolean call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.setattr(file, creationTime, modificationTime, accessedTime);
            }
        });
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<Boolean>() {
            @Override
            public Boolean call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.setattr(file, permission);
            }
        });
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        // The parent's Inode is returned as is; when check fails, the parent is not called at all.
        return this.wrap(new BackgroundExceptionCallable<Inode>() {
            @Override
            public Inode call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.touch(file);
            }
        });
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        this.wrap(new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                ReachabilityFilesystemCallbacks.super.truncate(file, size);
                return null;
            }
        });
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<Inode>() {
            @Override
            public Inode call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.mkdir(directory);
            }
        });
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<Inode>() {
            @Override
            public Inode call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.symlink(file, target);
            }
        });
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        // The map from the parent is returned without inspection; on failure the caller gets the
        // exception and no map.
        return this.wrap(new BackgroundExceptionCallable<Map<Path, Path>>() {
            @Override
            public Map<Path, Path> call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.rename(file, target);
            }
        });
    }

    @Override
    public Set<Path> delete(final Path file) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<Set<Path>>() {
            @Override
            public Set<Path> call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.delete(file);
            }
        });
    }

    @Override
    public int read(final Path file, final byte[] chunk, final long offset, final int length) throws BackgroundException {
        // read forwards offset before length, while write takes length before offset; each is
        // forwarded in its own parameter order.
        return this.wrap(new BackgroundExceptionCallable<Integer>() {
            @Override
            public Integer call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.read(file, chunk, offset, length);
            }
        });
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int length, final long offset) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<Integer>() {
            @Override
            public Integer call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.write(file, chunk, length, offset);
            }
        });
    }

    @Override
    public Object lock(final Path file) throws BackgroundException {
        // The lock token from the parent is returned as an untyped Object. unlock is gated too, so
        // a lock taken while online cannot be released through this class while the cached state
        // is unreachable.
        return this.wrap(new BackgroundExceptionCallable<Object>() {
            @Override
            public Object call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.lock(file);
            }
        });
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        this.wrap(new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                ReachabilityFilesystemCallbacks.super.unlock(file);
                return null;
            }
        });
    }

    @Override
    public Quota.Space quota(final Path workdir) throws BackgroundException {
        // Quota queries are gated like the rest, so an offline state surfaces as the Offline error
        // rather than as a quota value.
        return this.wrap(new BackgroundExceptionCallable<Quota.Space>() {
            @Override
            public Quota.Space call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.quota(workdir);
            }
        });
    }

    @Override
    public Worker<AttributedList<Path>> list(final Path directory, final FilesystemListProgressListener listener) throws BackgroundException {
        // wrap covers only the call that returns the Worker; an exception thrown later, when that
        // worker runs outside this method, does not pass through wrap and does not reset the
        // state.
        return this.wrap(new BackgroundExceptionCallable<Worker<AttributedList<Path>>>() {
            @Override
            public Worker<AttributedList<Path>> call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.list(directory, listener);
            }
        });
    }

    @Override
    public Worker<AttributedList<Path>> list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        return this.wrap(new BackgroundExceptionCallable<Worker<AttributedList<Path>>>() {
            @Override
            public Worker<AttributedList<Path>> call() throws BackgroundException {
                return ReachabilityFilesystemCallbacks.super.list(directory, listener, filter);
            }
        });
    }
}
