/*
 * Decorates another FilesystemOperations so that a BackgroundException thrown by any overridden
 * call is logged and handed to a FilesystemOperationsErrorCallback before being rethrown unchanged
 * to the caller. Each override builds an anonymous BackgroundExceptionCallable around the matching
 * proxy call and runs it through wrap, so return values pass straight through and only the failure
 * path gains a side effect. Listing also wraps the caller's progress listener with the same
 * callback and returns that wrapper. find with a flag other than online goes to the superclass and
 * skips this reporting.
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

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends ProxyFilesystemOperations so that members not overridden here still reach the same
 * delegate through the superclass.
 */
public class FailureDiagnosticsFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {
    private static final Logger log = LogManager.getLogger(FailureDiagnosticsFilesystemOperations.class.getName());

    /**
     * Kept alongside the superclass delegate because every wrapped call targets it directly rather
     * than going through super.
     */
    private final FilesystemOperations<Inode> proxy;
    private final FilesystemOperationsErrorCallback error;

    public FailureDiagnosticsFilesystemOperations(FilesystemOperations<Inode> proxy, FilesystemOperationsErrorCallback listener) {
        super(proxy);
        this.proxy = proxy;
        this.error = listener;
    }

    /**
     * Catches only BackgroundException, so runtime exceptions and errors reach the caller without
     * the callback hearing of them. The callback runs before the rethrow, so it sees the failure
     * even if the caller later swallows it. The exception is rethrown as the same instance and is
     * not wrapped.
     */
    private <T> T wrap(final BackgroundExceptionCallable<T> operation) throws BackgroundException {
        try {
            return operation.call();
        }
        catch(BackgroundException e) {
            log.warn("Notify {} for failure {}", error, e);
            // If failure itself throws, that exception replaces the original one on the way out.
            error.failure(e);
            throw e;
        }
    }

    /* ############################
     *
     * Identifiers
     *
     ############################ */
    @Override
    public Path find(final Path directory, final String filename) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Path>() {
            @Override
            public Path call() throws BackgroundException {
                return proxy.find(directory, filename);
            }
        });
    }

    @Override
    public Path find(final Path directory, final String filename, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        // Identity comparison is enough because Flags is an enum. Any other flag, and also null,
        // takes the superclass path below, where a failure is not reported to the callback.
        if(flags == FilesystemCallbacks.Flags.online) {
            // Always attempt in case of online mode
            return wrap(new BackgroundExceptionCallable<Path>() {
                @Override
                public Path call() throws BackgroundException {
                    return proxy.find(directory, filename, flags);
                }
            });
        }
        return super.find(directory, filename, flags);
    }

    /* ############################
     *
     * Basic commands
     *
     ############################ */
    @Override
    public void open(final Path file, final EnumSet<FilesystemCallbacks.Mode> flags, final Long allocate, final Application application) throws BackgroundException {
        wrap(new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.open(file, flags, allocate, application);
                // Void callables have to return something, so null is returned and then ignored by
                // the caller.
                return null;
            }
        });
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<TransferStatus>() {
            @Override
            public TransferStatus call() throws BackgroundException {
                return proxy.close(file, flags, application);
            }
        });
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application,
                                final boolean releaseLock) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<TransferStatus>() {
            @Override
            public TransferStatus call() throws BackgroundException {
                return proxy.close(file, flags, application, releaseLock);
            }
        });
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Inode>() {
            @Override
            public Inode call() throws BackgroundException {
                return proxy.touch(file);
            }
        });
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        wrap(new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.truncate(file, size);
                return null;
            }
        });
    }

    /* ############################
     *
     * Directories
     *
     ############################ */
    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Inode>() {
            @Override
            public Inode call() throws BackgroundException {
                return proxy.mkdir(directory);
            }
        });
    }

    /* ############################
     *
     * Symlinks
     *
     ############################ */
    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Inode>() {
            @Override
            public Inode call() throws BackgroundException {
                return proxy.symlink(file, target);
            }
        });
    }

    /* ############################
     *
     * Renaming
     *
     ############################ */
    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Map<Path, Path>>() {
            @Override
            public Map<Path, Path> call() throws BackgroundException {
                return proxy.rename(file, target);
            }
        });
    }

    /* ############################
     *
     * Deleting
     *
     ############################ */
    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Set<Path>>() {
            @Override
            public Set<Path> call() throws BackgroundException {
                return proxy.delete(file, recursive);
            }
        });
    }

    /* ############################
     *
     * Listing
     *
     ############################ */
    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener) throws BackgroundException {
        // The caller's listener is wrapped before delegation so the proxy reports progress through
        // a listener that also holds the error callback. This covers failures reported through the
        // listener as well as the ones thrown here.
        final ErrorCallbackFilesystemListProgressListener wrapper = new ErrorCallbackFilesystemListProgressListener(listener, error);
        // Whatever listener the proxy returns is discarded. The caller always gets the wrapper
        // built above, provided no exception was thrown.
        wrap(new BackgroundExceptionCallable<FilesystemListProgressListener>() {
            @Override
            public FilesystemListProgressListener call() throws BackgroundException {
                return proxy.list(directory, wrapper);
            }
        });
        return wrapper;
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        final ErrorCallbackFilesystemListProgressListener wrapper = new ErrorCallbackFilesystemListProgressListener(listener, error);
        wrap(new BackgroundExceptionCallable<FilesystemListProgressListener>() {
            @Override
            public FilesystemListProgressListener call() throws BackgroundException {
                return proxy.list(directory, wrapper, filter);
            }
        });
        return wrapper;
    }

    /* ############################
     *
     * Attributes
     *
     ############################ */
    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<PathAttributes>() {
            @Override
            public PathAttributes call() throws BackgroundException {
                return proxy.getattr(file);
            }
        });
    }

    @Override
    public PathAttributes getattr(final Path file, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<PathAttributes>() {
            @Override
            public PathAttributes call() throws BackgroundException {
                return proxy.getattr(file, flags);
            }
        });
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        // The Boolean from the callable is unboxed on return, so a null result from the proxy
        // would fail here with a NullPointerException.
        return wrap(new BackgroundExceptionCallable<Boolean>() {
            @Override
            public Boolean call() throws BackgroundException {
                return proxy.setattr(file, ctime, mtime, atime);
            }
        });
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Boolean>() {
            @Override
            public Boolean call() throws BackgroundException {
                return proxy.setattr(file, permission);
            }
        });
    }

    /* ############################
     *
     * I/O
     *
     ############################ */
    @Override
    public int read(final Path file, final byte[] chunk, final long offset, final int count) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Integer>() {
            @Override
            public Integer call() throws BackgroundException {
                // Arguments here are ordered offset then count, while the write override takes
                // count then offset. Each keeps the order of the method it overrides.
                return proxy.read(file, chunk, offset, count);
            }
        });
    }

    @Override
    public void read(final Path file, final Local target, final Application application, final StreamProgress progress,
                     final StreamCancelation cancelation, final StreamListener listener) throws BackgroundException {
        wrap(new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.read(file, target, application, progress, cancelation, listener);
                return null;
            }
        });
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Integer>() {
            @Override
            public Integer call() throws BackgroundException {
                return proxy.write(file, chunk, count, offset);
            }
        });
    }

    @Override
    public void write(final Path file, final Local source, final Application application, final StreamProgress progress,
                      final StreamCancelation cancelation, final StreamListener listener) throws BackgroundException {
        wrap(new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.write(file, source, application, progress, cancelation, listener);
                return null;
            }
        });
    }

    /* ############################
     *
     * Node
     *
     ############################ */
    @Override
    public Quota.Space quota(final Path workdir, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Quota.Space>() {
            @Override
            public Quota.Space call() throws BackgroundException {
                return proxy.quota(workdir, flags);
            }
        });
    }

    @Override
    public Object lock(final Path file) throws BackgroundException {
        return wrap(new BackgroundExceptionCallable<Object>() {
            @Override
            public Object call() throws BackgroundException {
                return proxy.lock(file);
            }
        });
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        wrap(new BackgroundExceptionCallable<Void>() {
            @Override
            public Void call() throws BackgroundException {
                proxy.unlock(file);
                return null;
            }
        });
    }

    @Override
    public String toString() {
        // Prints both the callback and the delegate, so nested decorators show up as a readable
        // chain in log output.
        final StringBuilder sb = new StringBuilder("FailureDiagnosticsFilesystemOperations{");
        sb.append("error=").append(error);
        sb.append(", proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
