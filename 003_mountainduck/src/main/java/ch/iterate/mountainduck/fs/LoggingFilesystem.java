/*
 * Decorates a Filesystem. mount, unmount, pause and resume write an entry to the "audit.fs" logger
 * and then forward the call; every other member forwards without logging.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.util.EnumSet;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingFilesystem implements Filesystem {
    /**
     * A named logger rather than one per class, so audit output can be routed separately.
     */
    private static final Logger audit = LogManager.getLogger("audit.fs");

    private final Filesystem proxy;

    public LoggingFilesystem(final Filesystem proxy) {
        this.proxy = proxy;
    }

    @Override
    public Local mount(final Path workdir) throws BackgroundException {
        // The entry is written before delegating, so it is recorded even when the mount throws.
        // Passing this logs through toString, which includes the proxy.
        audit.info("mount {}, workdir={}", this, workdir);
        return proxy.mount(workdir);
    }

    @Override
    public Local mount(final Path workdir, final Options options) throws BackgroundException {
        audit.info("mount {}, workdir={}, options={}", this, workdir, options);
        return proxy.mount(workdir, options);
    }

    @Override
    public void unmount() throws BackgroundException {
        audit.info("unmount {}", this);
        // As with mount, the audit entry precedes the call and does not record its outcome.
        proxy.unmount();
    }

    @Override
    public Local getMountpoint() {
        // The accessors from here to setup forward without audit entries.
        return proxy.getMountpoint();
    }

    @Override
    public State getMountStatus() {
        return proxy.getMountStatus();
    }

    @Override
    public Host getHost() {
        return proxy.getHost();
    }

    @Override
    public ConnectMode getMode() {
        return proxy.getMode();
    }

    @Override
    public FilesystemOperations<?> getOperations() {
        return proxy.getOperations();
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
    public <T> T getFeature(final Class<T> type) {
        return proxy.getFeature(type);
    }

    @Override
    public FilesystemCache getCache() {
        return proxy.getCache();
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
    public VaultRegistry getVaultRegistry() {
        return proxy.getVaultRegistry();
    }

    @Override
    public FileHistory getHistory() {
        return proxy.getHistory();
    }

    @Override
    public MetadataService<Path> getMetadataService() {
        return proxy.getMetadataService();
    }

    @Override
    public FilesystemDirectoryGenerations getGenerations() {
        return proxy.getGenerations();
    }

    @Override
    public FileOverlayIconService.Badge getBadge(final Path file) {
        return proxy.getBadge(file);
    }

    @Override
    public FileStatusService.Status getStatus(final Path file) {
        return proxy.getStatus(file);
    }

    @Override
    public FileStatusService.Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        return proxy.getStatus(file, flags);
    }

    @Override
    public PathFilenameComposer getComposer() {
        return proxy.getComposer();
    }

    @Override
    public ReloadService getReloadService() {
        return proxy.getReloadService();
    }

    @Override
    public RevealService getRevealService() {
        return proxy.getRevealService();
    }

    @Override
    public VolumeService getVolumeService() {
        return proxy.getVolumeService();
    }

    @Override
    public Reachability getReachabilityService() {
        return proxy.getReachabilityService();
    }

    @Override
    public Filesystem setup() throws BackgroundException {
        // Returns whatever the proxy returns, not this, so calls made on that result do not pass
        // through this audit logging.
        return proxy.setup();
    }

    @Override
    public void monitor(final Path directory, final boolean enable) {
        // Enabling or disabling monitoring is forwarded without an audit entry.
        proxy.monitor(directory, enable);
    }

    @Override
    public Future<Boolean> pause(final Pause cause) {
        // The cause is logged; the future from the proxy is returned without waiting on it.
        audit.info("pause {}, cause={}", this, cause);
        return proxy.pause(cause);
    }

    @Override
    public Future<Boolean> resume(final Resume cause) {
        // Logged like pause, before delegating, and the result is not recorded.
        audit.info("resume {}, cause={}", this, cause);
        return proxy.resume(cause);
    }

    @Override
    public String toString() {
        // Wraps the proxy's string, which is the form the audit entries show for this.
        final StringBuilder sb = new StringBuilder("LoggingFilesystem{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
