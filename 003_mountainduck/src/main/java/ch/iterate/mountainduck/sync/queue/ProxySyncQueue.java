/*
 * Base decorator for SyncQueue that forwards every queue method to a wrapped queue, so subclasses
 * can override single calls and let the rest pass through. Results, futures and exceptions come
 * straight from the wrapped queue. The one difference is open, which returns this decorator
 * instead of whatever the wrapped open returns. That keeps callers talking to the outermost layer.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ProxySyncQueue implements SyncQueue {

    private final SyncQueue proxy;

    public ProxySyncQueue(final SyncQueue proxy) {
        this.proxy = proxy;
    }

    @Override
    public List<SerializableOperation> find(int limit) {
        return proxy.find(limit);
    }

    @Override
    public Set<SerializableOperation> get(final Local path) {
        return proxy.get(path);
    }

    @Override
    public Status getStatus() {
        return proxy.getStatus();
    }

    @Override
    public Status getStatus(Path file, EnumSet<FileStatusService.Status.Flags> flags) {
        return proxy.getStatus(file, flags);
    }

    @Override
    public boolean submit(SerializableOperation operation, QueueCallbacks callback) {
        return proxy.submit(operation, callback);
    }

    @Override
    public void flush() throws BackgroundException {
        proxy.flush();
    }

    @Override
    public void close() throws BackgroundException {
        proxy.close();
    }

    /**
     * Returning this instead of proxy.open()'s result keeps the decorator in the call chain. Any
     * instance returned by the wrapped open is dropped.
     */
    @Override
    public SyncQueue open() throws BackgroundException {
        proxy.open();
        return this;
    }

    @Override
    public ListenableFuture<Boolean> pause(Filesystem.Pause cause) {
        return proxy.pause(cause);
    }

    @Override
    public ListenableFuture<Boolean> resume(Filesystem.Resume cause) {
        return proxy.resume(cause);
    }

    @Override
    public int size() {
        return proxy.size();
    }

    @Override
    public Stats stats() {
        return proxy.stats();
    }

    /**
     * Repeats SyncQueue.directory here because Java does not inherit static interface methods into
     * implementing classes.
     */
    public static Local directory(final Host bookmark) {
        return SyncQueue.directory(bookmark);
    }
}
