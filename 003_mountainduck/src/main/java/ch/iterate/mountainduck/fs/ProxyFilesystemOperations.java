/*
 * Extends the callback proxy to the full filesystem operations interface, forwarding status,
 * badges, sync and cache accessors, session pool, pause, resume and feature lookups to a wrapped
 * operations object. The delegate is held twice: once in the parent as callbacks and once here
 * with the wider type, both pointing to the same instance. The builder-style with methods and open
 * return this wrapper, so chained setup stays on the proxy.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.EnumSet;
import java.util.concurrent.Future;

public class ProxyFilesystemOperations<Inode> extends ProxyFilesystemCallbacks<Inode> implements FilesystemOperations<Inode> {

    /**
     * The same object the parent stores as its callbacks delegate, kept here under the wider type
     * so the extra operations can be called without a cast.
     */
    private final FilesystemOperations<Inode> proxy;

    public ProxyFilesystemOperations(final FilesystemOperations<Inode> proxy) {
        // super must receive the same proxy so that inherited callbacks and the methods below act
        // on one underlying instance.
        super(proxy);
        this.proxy = proxy;
    }

    @Override
    public FileStatusService.Status reset(final Path file, final FileStatusService.Status status) {
        return proxy.reset(file, status);
    }

    @Override
    public FilesystemCallbacks<Inode> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        // Keeps the parent's contract for the wider type: the delegate is opened, and this
        // wrapper, not the delegate's return value, is given back.
        proxy.open(workdir, mountpoint);
        return this;
    }

    @Override
    public ConnectMode getMode() {
        return proxy.getMode();
    }

    @Override
    public DirectoryIndexer getIndexer() {
        return proxy.getIndexer();
    }

    @Override
    public SyncQueue getQueue() {
        return proxy.getQueue();
    }

    @Override
    public SyncOperations getSyncOperations() {
        return proxy.getSyncOperations();
    }

    @Override
    public MetadataService<Path> getMetadataService() {
        return proxy.getMetadataService();
    }

    @Override
    public FilesystemCache getCache() {
        return proxy.getCache();
    }

    @Override
    public FilesystemOperations<Inode> withCache(final FilesystemCache cache) {
        // The delegate is configured and this wrapper is returned, so a chain such as
        // withCache(c).withWriters(w) keeps going through the proxy; the other with methods work
        // the same way.
        proxy.withCache(cache);
        return this;
    }

    @Override
    public FilesystemOperations<Inode> withWriters(final FilesystemWriters writers) {
        proxy.withWriters(writers);
        return this;
    }

    @Override
    public FilesystemOperations<Inode> withReaders(final FilesystemReaders readers) {
        proxy.withReaders(readers);
        return this;
    }

    @Override
    public FilesystemOperations<Inode> withBuffers(final FilesystemBuffers buffers) {
        proxy.withBuffers(buffers);
        return this;
    }

    @Override
    public FilesystemDirectoryGenerations getGenerations() {
        return proxy.getGenerations();
    }

    @Override
    public FileidMapper<Inode> getFileidMapper() {
        return proxy.getFileidMapper();
    }

    @Override
    public PathFilenameComposer getComposer() {
        return proxy.getComposer();
    }

    @Override
    public FileHistory getHistory() {
        return proxy.getHistory();
    }

    @Override
    public LocalCache<?> getLocalCache() {
        return proxy.getLocalCache();
    }

    @Override
    public CacheCallbacks getCacheCallbacks() {
        return proxy.getCacheCallbacks();
    }

    @Override
    public SyncQueue.Listener getListener() {
        return proxy.getListener();
    }

    @Override
    public FilesystemSessionPool getPool() {
        return proxy.getPool();
    }

    @Override
    public Filesystem.State getMountStatus() {
        return proxy.getMountStatus();
    }

    @Override
    public Path getWorkdir() {
        return proxy.getWorkdir();
    }

    @Override
    public Local getMountpoint() {
        return proxy.getMountpoint();
    }

    /**
     * The flags select what the delegate computes for the status; they are passed unchanged.
     */
    @Override
    public FileStatusService.Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        return proxy.getStatus(file, flags);
    }

    @Override
    public FileOverlayIconService.Badge getBadge(final Path file, final FileStatusService.Status status) {
        return proxy.getBadge(file, status);
    }

    @Override
    public FilesystemWriters writers() {
        return proxy.writers();
    }

    @Override
    public FilesystemReaders readers() {
        return proxy.readers();
    }

    @Override
    public FilesystemBuffers buffers() {
        return proxy.buffers();
    }

    @Override
    public Path reverse(final Inode inode) throws BackgroundException {
        return proxy.reverse(inode);
    }

    @Override
    public void monitor(final Path workdir, final boolean control) {
        proxy.monitor(workdir, control);
    }

    /**
     * Returns the delegate's future as is; the pause reason is not inspected here.
     */
    @Override
    public Future<Boolean> pause(final Filesystem.Pause reason) {
        return proxy.pause(reason);
    }

    @Override
    public Future<Boolean> resume(final Filesystem.Resume reason) {
        return proxy.resume(reason);
    }

    /**
     * Feature lookup is answered entirely by the delegate, so a subclass that supplies its own
     * feature for a type has to override this.
     */
    @Override
    public <T> T getFeature(final Class<T> type) {
        return proxy.getFeature(type);
    }

    @Override
    public String toString() {
        // Embeds the delegate's own toString, so nested proxies print as nested braces.
        final StringBuilder sb = new StringBuilder("ProxyFilesystemOperations{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
