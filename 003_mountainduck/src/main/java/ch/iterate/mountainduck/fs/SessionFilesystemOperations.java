/*
 * Serves filesystem callbacks for a mounted remote host directly against the server in online
 * mode, so the sync queue, history, metadata, local cache and indexing hooks return disabled
 * implementations. Open files are tracked in reader and writer registries keyed by case-aware
 * cache references, and their data lives in marker buffers. Read and write calls create strategies
 * on demand, and close finishes them through those strategies. Lookups ask the path cache first
 * and otherwise list the directory through a pooled worker. Server locks are remembered per file
 * until unlock, delete or a full close, which tears everything down and shuts the pool last.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LocationCallback;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.MappingMimeTypeService;
import ch.cyberduck.core.NullComparator;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.PathContainerService;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Location;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.io.BandwidthThrottle;
import ch.cyberduck.core.io.ThrottledInputStream;
import ch.cyberduck.core.io.ThrottledOutputStream;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.exception.FilesystemIOExceptionMappingService;
import ch.iterate.mountainduck.exception.InvalidOffsetException;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.fs.buffer.DefaultMarkerBufferFactory;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.DisabledDirectoryIndexer;
import ch.iterate.mountainduck.io.DelegatingReadStrategy;
import ch.iterate.mountainduck.io.DelegatingWriteStrategy;
import ch.iterate.mountainduck.io.NullReadStrategy;
import ch.iterate.mountainduck.io.ReadStrategy;
import ch.iterate.mountainduck.io.WriteStrategy;
import ch.iterate.mountainduck.service.InvalidatingReloadService;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.DisabledSyncOperations;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.DisabledCacheCallbacks;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.DisabledMetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.DisabledSyncQueue;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.status.FilesystemCacheDirectoryIndexStatusService;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.io.output.ProxyOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generic over the inode type handed to the native filesystem layer. Paths are mapped to inodes
 * through the file id mapper, and reverse() goes the other way. All server work runs through the
 * shared session pool, either blocking with await or fire-and-forget with execute.
 */
public class SessionFilesystemOperations<Inode> implements FilesystemOperations<Inode> {
    private static final Logger log = LogManager.getLogger(SessionFilesystemOperations.class.getName());

    /**
     * Read on each call rather than cached, so toggles such as the setattr switches, throttle
     * rates and cache expiries take effect without remounting.
     */
    private final Preferences preferences
            = PreferencesFactory.get();

    static {
        // Initialize mime type mappings
        new MappingMimeTypeService().getMime("");
    }

    /**
     * Custom attribute key set to "true" when a modification date change is deferred because the
     * file is still open for writing or carries the temporary marker. Whatever closes the writer
     * can then apply the date.
     */
    public static final String SET_MODIFICATION_DATE = "set_modification_date";
    /**
     * Custom attribute key set to "true" when a permission change is deferred for an open or
     * marked file, in the same way as the modification date flag.
     */
    public static final String SET_PERMISSIONS = "set_permissions";

    /**
     * Host using this session
     */
    private final Host bookmark;

    /**
     * Pool of sessions
     */
    private final FilesystemSessionPool pool;

    /**
     * Cache of files on open file system
     */
    private FilesystemCache cache;

    /**
     * Cache of active writers
     */
    private FilesystemWriters writers;
    /**
     * Cache of active readers
     */
    private FilesystemReaders readers;

    /**
     * Cache of active buffers
     */
    private FilesystemBuffers buffers;

    /**
     * Hash mapping between file identifiers and paths
     */
    private final FileidMapper<Inode> fileid;

    /**
     * Counter per directory bumped by invalidate before the cached listing is dropped. It is
     * shared with the path cache built in the constructor.
     */
    private final FilesystemDirectoryGenerations generations;

    /**
     * Marker for temporary files
     */
    private final TemporaryFileMarker marker;

    /**
     * References to files created by touch whose names match the lock-owner blacklist. They are
     * removed again when such a file is deleted, and the set is passed to the lock and unlock
     * workers.
     */
    private final Set<FilesystemCacheReference> owners = ConcurrentHashMap.newKeySet();

    /**
     * Locks
     */
    private final Map<FilesystemCacheReference, String> locks = new ConcurrentHashMap<>();

    /**
     * For feedback to user
     */
    private final Controller controller;

    /**
     * Compose paths for inodes and filenames
     */
    private final InodeFilenameComposer<Inode> composer;

    /**
     * Temporary filenames
     */
    private final FilesystemFilenameBlacklist temporary;

    /**
     * Monitor changes to server
     */
    private final DelayedListSubmitter indexer;

    /**
     * Executor used only by the quota cache for asynchronous reloads. close shuts it down without
     * waiting for running refreshes.
     */
    private final ThreadPool refresh
            = ThreadPoolFactory.get("quota", new LoggingUncaughtExceptionHandler());

    /**
     * Cache directory quota lookups
     */
    private final LoadingCache<Path, Quota.Space> quota;

    /**
     * Working directory
     */
    private Path workdir;

    /**
     * Local mount point
     */
    private Local mountpoint;

    /**
     * Builds the per-mount collaborators in dependency order. The marker and the buffer, writer
     * and reader registries must exist before the path cache that wraps them, and the cache must
     * exist before the indexer's status service. The indexer and path cache keep the instances
     * created here, even if withCache, withBuffers, withReaders or withWriters later replace the
     * fields.
     */
    public SessionFilesystemOperations(final Controller controller,
                               final Host bookmark,
                               final FilesystemSessionPool pool,
                               final FileidMapper<Inode> fileid,
                               final FilesystemDirectoryGenerations generations,
                               final ReloadService reload) {
        this.controller = controller;
        this.bookmark = bookmark;
        this.pool = pool;
        this.fileid = fileid;
        this.generations = generations;
        // These registries use the host bookmark; their names suggest idle entries close
        // automatically, which is why the stream wrappers below report each read and write to them
        // through noop.
        this.writers = new AutoCloseFilesystemWriters(bookmark);
        this.readers = new AutoCloseFilesystemReaders(bookmark);
        this.buffers = new TemporaryFilesystemBuffers(new DefaultMarkerBufferFactory());
        // Uses the protocol's case sensitivity, the same rule every FilesystemCacheReference in
        // this class is built with. A name that differs only in case therefore resolves to the
        // same buffer, reader, writer or lock on a case-insensitive protocol.
        this.marker = new TemporaryFileMarker(bookmark.getProtocol().getCaseSensitivity());
        this.cache = new InodeFilesystemPathCache<>(new FilesystemPathCache(bookmark.getProtocol().getCaseSensitivity(), buffers, writers, readers, marker, generations), fileid);
        this.composer = new InodeFilenameComposer<>(fileid);
        // Treats a name as temporary if it matches the built-in temporary list or any regular
        // expression in the host property fs.filenames.temporary.host.regexp. Temporary names get
        // local status, skip the region prompt in mkdir, and are handed to the workers and write
        // strategies.
        this.temporary = new FilesystemFilenameBlacklistChain(FilesystemFilenameBlacklist.temporary,
                new RegexFilesystemFilenameBlacklist(PreferencesReader.toList(bookmark.getProperty("fs.filenames.temporary.host.regexp"))));
        // The indexer watches monitored directories. It reports their index status from the cache
        // and reloads through a service that invalidates entries on this instance before
        // delegating to the given reload service.
        this.indexer = new DelayedListSubmitter(this, new FilesystemCacheDirectoryIndexStatusService(cache), new InvalidatingReloadService(this, reload), marker);
        // Quota entries are served stale once fs.quota.ttl milliseconds have passed since the last
        // write, while a refresh runs on the refresh pool. Only the first lookup for a key blocks
        // the caller.
        this.quota = CacheBuilder.newBuilder().refreshAfterWrite(preferences.getLong("fs.quota.ttl"), TimeUnit.MILLISECONDS).build(
                CacheLoader.asyncReloading(new CacheLoader<Path, Quota.Space>() {
                    @Override
                    public Quota.Space load(final Path workdir) throws BackgroundException {
                        final Quota.Space space = pool.await(new FilesystemQuotaWorker(SessionFilesystemOperations.this));
                        log.info("Set available quota to {}", space);
                        return space;
                    }
                }, refresh.executor()));
    }

    @Override
    public ConnectMode getMode() {
        return ConnectMode.online;
    }

    @Override
    public DirectoryIndexer getIndexer() {
        return new DisabledDirectoryIndexer();
    }

    @Override
    public SyncQueue getQueue() {
        // Reports activity from open reader and writer handles only, since nothing is queued in
        // online mode. The two registries are locked in turn, never together, so the stats are not
        // one atomic snapshot.
        return new DisabledSyncQueue() {
            @Override
            public SyncQueue.Stats stats() {
                // Counts one file per open handle and adds the last known remote size. A file open
                // for both reading and writing is counted twice, for example twice 10 bytes giving
                // files 2 and bytes 20.
                final SyncQueue.Stats stats = new SyncQueue.Stats(SyncQueue.Stats.IDLE);
                synchronized(readers) {
                    for(Map.Entry<FilesystemCacheReference, ReadStrategy> entry : readers.entrySet()) {
                        stats.files.incrementAndGet();
                        stats.bytes.addAndGet(entry.getKey().getFile().attributes().getSize());
                    }
                }
                synchronized(writers) {
                    for(Map.Entry<FilesystemCacheReference, WriteStrategy> entry : writers.entrySet()) {
                        stats.files.incrementAndGet();
                        stats.bytes.addAndGet(entry.getKey().getFile().attributes().getSize());
                    }
                }
                return stats;
            }

            @Override
            public SyncQueue.Status getStatus() {
                // Busy as long as any file has an open reader or writer, idle otherwise.
                if(readers.isEmpty() && writers.isEmpty()) {
                    return SyncQueue.Status.idle;
                }
                return SyncQueue.Status.busy;
            }
        };
    }

    @Override
    public SyncOperations getSyncOperations() {
        return new DisabledSyncOperations();
    }

    @Override
    public MetadataService<Path> getMetadataService() {
        return DisabledMetadataService.PATH;
    }

    @Override
    public FilesystemCache getCache() {
        return cache;
    }

    /**
     * Replaces only this field. The indexer's status service and any strategy already created keep
     * the cache they were given earlier.
     */
    @Override
    public SessionFilesystemOperations<Inode> withCache(final FilesystemCache cache) {
        this.cache = cache;
        return this;
    }

    @Override
    public SessionFilesystemOperations<Inode> withWriters(final FilesystemWriters writers) {
        this.writers = writers;
        return this;
    }

    @Override
    public SessionFilesystemOperations<Inode> withReaders(final FilesystemReaders readers) {
        this.readers = readers;
        return this;
    }

    @Override
    public SessionFilesystemOperations<Inode> withBuffers(final FilesystemBuffers buffers) {
        this.buffers = buffers;
        return this;
    }

    @Override
    public FilesystemSessionPool getPool() {
        return pool;
    }

    @Override
    public Path getWorkdir() {
        return workdir;
    }

    @Override
    public Local getMountpoint() {
        return mountpoint;
    }

    @Override
    public FilesystemDirectoryGenerations getGenerations() {
        return generations;
    }

    @Override
    public FileidMapper<Inode> getFileidMapper() {
        return fileid;
    }

    @Override
    public PathFilenameComposer getComposer() {
        return composer;
    }

    @Override
    public FileHistory getHistory() {
        return FileHistory.EMPTY;
    }

    @Override
    public LocalCache<?> getLocalCache() {
        return LocalCache.EMPTY;
    }

    @Override
    public CacheCallbacks getCacheCallbacks() {
        return new DisabledCacheCallbacks();
    }

    @Override
    public SyncQueue.Listener getListener() {
        return SyncQueue.Listener.disabled;
    }

    @Override
    public FileOverlayIconService.Badge getBadge(final Path file, final FileStatusService.Status status) {
        if(null != file.attributes().getVerdict()) {
            switch(file.attributes().getVerdict()) {
                case pending:
                    return FileOverlayIconService.Badge.inprogress;

                case malicious:
                    return FileOverlayIconService.Badge.malicious;
            }
        }
        switch(status.getState()) {
            case local:
                return FileOverlayIconService.Badge.ignored;

            default:
                return FileOverlayIconService.Badge.online;
        }
    }

    @Override
    public FileStatusService.Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        if(temporary.contains(file)) {
            return new FileStatusService.Status(FileStatusService.SyncState.local);
        }
        if(marker.contains(file)) {
            return new FileStatusService.Status(FileStatusService.SyncState.local);
        }
        if(writers.contains(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()))) {
            return new FileStatusService.Status(FileStatusService.SyncState.inprogress);
        }
        return new FileStatusService.Status(FileStatusService.SyncState.remote);
    }

    @Override
    public void invalidate(final Path workdir) {
        log.debug("Invalidate directory {}", workdir);
        generations.increment(workdir);
        this.cache.invalidate(workdir);

    }

    @Override
    public Filesystem.State getMountStatus() {
        switch(pool.getState()) {
            case opening:
            case closing:
                return Filesystem.State.busy;
            case open:
                if(FilesystemCache.disabled == cache) {
                    return Filesystem.State.idle;
                }
                if(cache.isEmpty()) {
                    return Filesystem.State.busy;
                }
                return Filesystem.State.idle;
            case closed:
                return Filesystem.State.closed;
            default:
                return Filesystem.State.closed;
        }
    }

    @Override
    public FilesystemOperations<Inode> open(final Path workdir, final Local mountpoint) {
        this.workdir = workdir;
        this.mountpoint = mountpoint;
        indexer.open();
        return this;
    }

    @Override
    public void close() throws BackgroundException {
        // Cancel indexer
        indexer.close();
        // Remove all from cache
        cache.clear();
        // Remove buffers
        buffers.clear();
        synchronized(readers) {
            // Remove all pending readers
            readers.clear();
        }
        synchronized(writers) {
            // Remove all pending writers
            writers.clear();
        }
        // Release all held locks
        for(Map.Entry<FilesystemCacheReference, String> e : locks.entrySet()) {
            // Each unlock checks whether the file is still known using an offline lookup, which
            // answers from the cache only and never starts a listing. Because the cache was
            // cleared just above, that lookup only hits the working directory shortcut.
            pool.await(new FilesystemUnlockWorker(new FilesystemUnlockWorker.Find() {
                @Override
                public boolean find(final Path file) {
                    try {
                        SessionFilesystemOperations.this.find(file.getParent(), file.getName(), FilesystemCallbacks.Flags.offline);
                        return true;
                    }
                    catch(BackgroundException ex) {
                        return false;
                    }
                }
            }, owners, e.getKey().getFile(), e.getValue()));
        }
        // Close connections
        log.info("Close connection pool {}", pool);
        // Shutdown quota refresh
        refresh.shutdown(false);
        // Force close connections now.
        pool.shutdown();
    }

    @Override
    public Quota.Space quota(final Path workdir, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        switch(flags) {
            case online:
                try {
                    return quota.get(workdir);
                }
                catch(ExecutionException e) {
                    final Throwable cause = e.getCause();
                    Throwables.throwIfInstanceOf(cause, BackgroundException.class);
                    throw new BackgroundException(cause);
                }
            default:
                final Quota.Space cached = quota.getIfPresent(workdir);
                return null == cached ? Quota.unknown : cached;
        }
    }

    @Override
    public MarkerBuffer buffer(final Path file) {
        return buffers.get(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
    }

    @Override
    public void open(final Path file, final EnumSet<FilesystemCallbacks.Mode> flags, final Long allocate, final Application application) throws BackgroundException {
        log.debug("Open file {} in {} mode with allocation size {} from application {}", file, flags, allocate, application);

        if(flags.contains(FilesystemCallbacks.Mode.write_truncate) || flags.contains(FilesystemCallbacks.Mode.write)) {
            // Prefer write_truncate in favour of write
            FilesystemCallbacks.Mode mode = flags.contains(FilesystemCallbacks.Mode.write_truncate) ? FilesystemCallbacks.Mode.write_truncate : FilesystemCallbacks.Mode.write;
            // Truncating reopen of a file that already has a writer. With allocate 0 the old
            // writer is finished first, without releasing any lock, so the code below starts a new
            // writer on an empty buffer instead of appending to the previous content.
            if(mode == FilesystemCallbacks.Mode.write_truncate && file.isFile()) {
                // Existing writer for file opened with truncate
                if(this.contains(file, FilesystemCallbacks.Mode.write)) {
                    if(0L == allocate) {
                        log.info("Close writer for file {}", file);
                        this.close(file, FilesystemCallbacks.Mode.write, application, false);
                    }
                }
            }
            // Directories and other non-file paths get no writer; only regular files are buffered.
            if(file.isFile()) {
                log.info("Create new delegating write strategy for file {}", file);
                // Check outside the lock avoids synchronizing in the common case. The second
                // contains under the writers lock stops two concurrent opens from each registering
                // a writer for the same file.
                if(!this.contains(file, FilesystemCallbacks.Mode.write)) {
                    final MarkerBuffer buffer = buffers.getOrCreate(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
                    // A positive allocation sizes the shared buffer to the expected length; zero
                    // or less leaves it as it is.
                    if(allocate > 0) {
                        buffer.truncate(allocate);
                    }
                    synchronized(writers) {
                        if(!writers.contains(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()))) {
                            writers.put(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()),
                                    new DelegatingWriteStrategy(this, cache, marker, mode, buffer, LoginCallbackFactory.get(controller), temporary, FilesystemFilenameBlacklist.lockowner));
                        }
                    }
                }
                else if(allocate > 0) {
                    final MarkerBuffer buffer = buffers.get(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
                    buffer.truncate(allocate);
                }
                // Opening a file whose name is in the lock-initiator list takes a server lock as
                // well. lock() returns early when a lock is already cached, so repeated opens do
                // not request it twice.
                if(FilesystemFilenameBlacklist.lockinitiators.contains(file)) {
                    lock(file);
                }
            }
        }
        if(flags.size() == 1 && flags.contains(FilesystemCallbacks.Mode.read)) {
            if(file.isFile()) {
                if(!this.contains(file, FilesystemCallbacks.Mode.read)) {
                    log.info("Create new offset read strategy for file {}", file);
                    // Buffer for downloaded data
                    final MarkerBuffer buffer = buffers.getOrCreate(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
                    // Resizes only a closed buffer. A buffer already filled or in use by a writer
                    // keeps its own length, so an open for reading cannot shrink data still being
                    // written.
                    if(buffer.getState() == MarkerBuffer.State.closed) {
                        if(allocate > 0) {
                            buffer.truncate(allocate);
                        }
                    }
                    // Same double check as for writers, so concurrent first reads share one read
                    // strategy per file.
                    synchronized(readers) {
                        if(!readers.contains(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()))) {
                            readers.put(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()),
                                    new DelegatingReadStrategy(this, buffers, marker, cache, LoginCallbackFactory.get(controller))
                            );
                        }
                    }
                }
                log.debug("Ignore open with flag {} for file {} with reader {}", flags, file, readers.get(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity())));
            }
        }
    }

    @Override
    public boolean contains(final Path file, final FilesystemCallbacks.Mode flags) {
        switch(flags) {
            case read:
                synchronized(readers) {
                    return readers.contains(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
                }
            case write_truncate:
            case write:
                synchronized(writers) {
                    return writers.contains(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
                }
        }
        return false;
    }

    @Override
    public TransferStatus close(final Path file, final FilesystemCallbacks.Mode flags, final Application application, final boolean releaseLock) throws BackgroundException {
        log.debug("Close file {} in mode {} from application {}", file, flags, application);
        switch(flags) {
            case read:
                if(file.isFile()) {
                    synchronized(readers) {
                        // Synchronizing on readers before contains is safe because Java monitors
                        // are re-entrant, and it keeps the check, close and removal atomic against
                        // concurrent open or read.
                        if(this.contains(file, FilesystemCallbacks.Mode.read)) {
                            final FilesystemCacheReference ref = new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity());
                            final ReadStrategy reader = readers.get(ref);
                            log.info("Close reader {} for {}", reader, file);
                            try {
                                reader.close(file);
                            }
                            catch(BackgroundException e) {
                                log.warn("Failure {} closing reader {}", e, reader);
                                this.invalidate(file);
                                throw e;
                            }
                            finally {
                                readers.remove(ref);
                            }
                        }
                        else {
                            log.debug("No reader to close found for {}", file);
                        }
                    }
                }
                return null;
            case write_truncate:
            case write:
                if(file.isFile()) {
                    try {
                        synchronized(writers) {
                            if(this.contains(file, FilesystemCallbacks.Mode.write)) {
                                final FilesystemCacheReference ref = new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity());
                                final WriteStrategy writer = writers.get(ref);
                                log.info("Close writer {} for {}", writer, file);
                                try {
                                    // The returned status comes from the writer's close; the
                                    // finally block below still removes the writer entry before
                                    // the caller receives it.
                                    return writer.close(file);
                                }
                                catch(BackgroundException e) {
                                    log.warn("Failure {} closing writer {}", e, writer);
                                    this.invalidate(file);
                                    throw e;
                                }
                                finally {
                                    writers.remove(ref);
                                }
                            }
                            else {
                                log.debug("No writer to close found for {}", file);
                            }
                        }
                    }
                    finally {
                        // Runs even when there was no writer or its close failed, so a requested
                        // release never leaves the lock held just because the flush failed. The
                        // open() truncate path and delete pass false to keep the lock.
                        if(releaseLock) {
                            this.unlock(file);
                        }
                    }
                    return null;
                }
        }
        log.error("Unhandled flag {}", flags);
        return null;
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        String region = null;
        if(!temporary.contains(directory)) {
            if(pool.getFeature(PathContainerService.class).isContainer(directory)) {
                final Location location = pool.getFeature(Location.class);
                if(location != null) {
                    if(!location.getLocations(directory).isEmpty()) {
                        final LocationCallback prompt = LoginCallbackFactory.get(controller);
                        final Location.Name name = prompt.select(pool.getHost(),
                                LocaleFactory.localizedString("Choose Region", "Folder"),
                                LocaleFactory.localizedString("Select the region for the new folder", "Folder"),
                                location.getLocations(directory), location.getDefault(directory));
                        if(name != Location.unknown) {
                            region = name.getIdentifier();
                        }
                    }
                }
            }
        }
        return fileid.getOrCreate(pool.await(new FilesystemCreateDirectoryWorker(this, buffers, cache, directory, region, temporary, this.marker)));
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        final Path result = pool.await(new FilesystemTouchWorker(this, buffers, cache, file, temporary, FilesystemFilenameBlacklist.lockowner, this.marker));
        if(FilesystemFilenameBlacklist.lockowner.contains(result)) {
            owners.add(new FilesystemCacheReference(result, bookmark.getProtocol().getCaseSensitivity()));
        }
        return fileid.getOrCreate(result);
    }

    @Override
    public void truncate(final Path file, final long size) throws BackgroundException {
        final MarkerBuffer buffer = buffers.get(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
        // Open for write. Set buffer allocation size
        this.open(file, EnumSet.of(FilesystemCallbacks.Mode.write_truncate), size, Application.notfound);
        if(size == 0L) {
            if(!marker.contains(file)) {
                try {
                    // Write empty content
                    this.write(file, 0L, 0L).write(new byte[0]);
                }
                catch(IOException e) {
                    throw new DefaultIOExceptionMappingService().map(e);
                }
            }
        }
        // Set buffer to truncated size
        buffer.truncate(size);
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        pool.await(new FilesystemSymlinkWorker(cache, file, target));
        return fileid.getOrCreate(file);
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path target) throws BackgroundException {
        return pool.await(new FilesystemMoveWorker(controller, this, buffers, cache, file, target, temporary, marker));
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        // Close open writer for file
        if(file.isFile() && this.contains(file, FilesystemCallbacks.Mode.write)) {
            this.close(file, FilesystemCallbacks.Mode.write, Application.notfound, false);
        }
        final List<Path> list = pool.await(new FilesystemDeleteWorker(controller, this, cache, file, recursive,
                !FilesystemFilenameBlacklist.lockowner.contains(file)
                        && preferences.getBoolean("browser.delete.trash"), marker));
        for(Path f : list) {
            // Release lock
            if(FilesystemFilenameBlacklist.lockowner.contains(file)) {
                owners.remove(new FilesystemCacheReference(f, bookmark.getProtocol().getCaseSensitivity()));
                final Pattern pattern = LockPatternService.standard.match(file);
                for(FilesystemCacheReference r : locks.keySet()) {
                    if(pattern.matcher(r.getFile().getName()).matches()) {
                        this.unlock(r.getFile());
                    }
                }
            }
            fileid.remove(f);
        }
        return new HashSet<>(list);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        pool.execute(new FilesystemListWorker(
                this, buffers, writers,
                // Cache with expiry
                new ExpiringFilesystemCache(cache, preferences.getBoolean("fs.readdir.cache.enable"),
                        preferences.getLong("fs.readdir.cache.expiry.ms")),
                directory, new FilesystemFilterListProgressListener(listener), this.marker));
        return listener;
    }

    @Override
    public Path find(final Path directory, final String filename, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        if(new FilesystemCacheReference(composer.compose(directory, filename, EnumSet.of(AbstractPath.Type.directory)), bookmark.getProtocol().getCaseSensitivity()).test(workdir)) {
            // Querying for workdir
            return workdir;
        }
        // Ask cache first
        final Path cached = cache.get(directory).filter(new FilesystemListFilter()).find(new FilenameMatchPathPredicate(
                PathFilenameComposer.compose(directory, filename), bookmark.getProtocol().getCaseSensitivity()));
        if(null == cached) {
            // Ignore blacklisted filenames
            if(FilesystemFilenameBlacklist.blacklist.contains(filename)) {
                log.debug("Ignore lookup for {}", filename);
                throw new NotfoundException(filename);
            }
            // Only accept cached entries
            if(flags == FilesystemCallbacks.Flags.offline) {
                log.warn("Assume not found for file {} in {} with flag {}", filename, directory, flags);
                throw new NotfoundException(filename);
            }
            // Use a new worker to list the folder
            final DequeFilesystemListProgressListener listener = new DequeFilesystemListProgressListener(bookmark, new DisabledProgressListener());
            final FilesystemListWorker worker = new FilesystemListWorker(
                    this, buffers, writers,
                    // Secondary cache with expiry
                    new ExpiringFilesystemCache(cache, preferences.getBoolean("fs.find.cache.enable"), preferences.getLong("fs.find.cache.expiry.ms")),
                    directory, listener, this.marker);
            log.debug("Lookup file {} in {} using worker {}", filename, directory, worker);
            pool.execute(worker);
            // Vault directories compare names with a null comparator, while other directories use
            // the protocol's list comparator for matching the requested filename.
            final Path found = listener.search(directory, filename, pool.getVaultRegistry().contains(directory) ? new NullComparator<String>() :
                    bookmark.getProtocol().getListComparator());
            // Once the search has its answer the rest of the listing is not needed, so the worker
            // is cancelled.
            worker.cancel();
            // Include attributes
            return found.withAttributes(getattr(found));
        }
        else {
            log.debug("Return cached attributes for lookup of file {} in {}", filename, directory);
        }
        // Include attributes
        return cached.withAttributes(getattr(cached));
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Path file) {
        return file.getType();
    }

    @Override
    public PathAttributes getattr(final Path file, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        switch(flags) {
            case online:
                log.warn("Read latest remote attributes for {}", file);
                final PathAttributes attr = pool.await(new FilesystemAttributesWorker(this, new ExpiringFilesystemCache(
                        cache, preferences.getBoolean("fs.getattr.cache.enable"), preferences.getLong("fs.getattr.cache.expiry.ms")),
                        file, this.marker));
                log.debug("Retrieved attributes {} for file {}", attr, file);
                return attr;
            default:
                final PathAttributes reference = new DefaultPathAttributes(file.attributes());
                if(file.isFile()) {
                    // Ask buffer
                    final MarkerBuffer buffer = this.buffer(file);
                    final Long length = buffer.length();
                    if(buffer.getState() == MarkerBuffer.State.closed) {
                        if(-1L == file.attributes().getSize()) {
                            log.warn("Unknown file size for {}", file);
                            reference.setSize(0L);
                        }
                        else {
                            reference.setSize(file.attributes().getSize());
                        }
                    }
                    else {
                        log.debug("Set file size {} for {} from buffer {}", length, file, buffer);
                        reference.setSize(length);
                    }
                }
                else if(-1L == file.attributes().getSize()) {
                    reference.setSize(0L);
                }
                return reference;
        }
    }

    @Override
    public boolean setattr(final Path file, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        // The new dates are always applied to the in-memory attributes first. An mtime equal to
        // the current one returns false right away, after any ctime has already been set but
        // before atime.
        if(null != ctime) {
            file.attributes().setCreationDate(ctime);
        }
        if(null != mtime) {
            if(file.attributes().getModificationDate() == mtime) {
                log.warn("Ignore setting equal timestamp {} for file {}", mtime, file);
                return false;
            }
            file.attributes().setModificationDate(mtime);
        }
        if(null != atime) {
            file.attributes().setAccessedDate(atime);
        }
        // Pushes dates to the server only when fs.setattr.mtime is on and a creation or
        // modification date was given; access time alone is never sent. Marked or open files get a
        // deferred flag instead, because a later upload would overwrite the server timestamp.
        // Protocols without timestamp support are ignored, and the method still returns true.
        if(preferences.getBoolean("fs.setattr.mtime")) {
            if(null != ctime || null != mtime) {
                if(marker.contains(file) || this.contains(file, FilesystemCallbacks.Mode.write)) {
                    // Defer to close of writer
                    log.debug("Skip setting timestamp for {}", file);
                    // The attribute map is copied, changed and set back, so callers holding the
                    // previous custom map do not see the flag appear.
                    final Map<String, String> properties = new HashMap<>(file.attributes().getCustom());
                    properties.put(SET_MODIFICATION_DATE, String.valueOf(true));
                    file.attributes().setCustom(properties);
                }
                else {
                    try {
                        if(pool.await(new FilesystemTimestampWorker(this, file, ctime, mtime))) {
                            log.debug("Set modification date for {} to {}", file, mtime);
                        }
                    }
                    catch(UnsupportedException e) {
                        log.warn("Ignore failure {}", e.toString());
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean setattr(final Path file, final Permission permission) throws BackgroundException {
        if(file.attributes().getPermission().equals(permission)) {
            log.warn("Ignore setting equal permission {} for file {}", permission, file);
            return false;
        }
        file.attributes().setPermission(permission);
        if(preferences.getBoolean("fs.setattr.chmod")) {
            if(marker.contains(file) || this.contains(file, FilesystemCallbacks.Mode.write)) {
                // Defer to close of writer
                log.debug("Skip setting permissions for {}", file);
                final Map<String, String> properties = new HashMap<>(file.attributes().getCustom());
                properties.put(SET_PERMISSIONS, String.valueOf(true));
                file.attributes().setCustom(properties);
            }
            else {
                try {
                    if(pool.await(new FilesystemPermissionWorker(file, permission))) {
                        log.debug("Set permissions for {} to {}", file, permission);
                    }
                }
                catch(UnsupportedException e) {
                    log.warn("Ignore failure {}", e.toString());
                }
            }
        }
        return true;
    }


    /**
     * Turns an input path from the caller into an absolute path under the working directory. A
     * lone delimiter is returned unchanged, a root working directory uses the normalized input as
     * is, and any other working directory is prefixed. Example: workdir /home/user and input
     * docs/a.txt give /home/user followed by the normalized docs/a.txt.
     */
    protected String normalize(final Path workdir, final String input) {
        if(StringUtils.equals(String.valueOf(Path.DELIMITER), input)) {
            return input;
        }
        if(workdir.isRoot()) {
            return PathNormalizer.normalize(input, true);
        }
        return String.format("%s%s", workdir.getAbsolute(), PathNormalizer.normalize(input, true));
    }

    @Override
    public int read(final Path file, final byte[] chunk, final long offset, final int count) throws BackgroundException {
        return pool.await(new Worker<Integer>() {
            @Override
            public Integer run(final Session<?> session) throws BackgroundException {
                try {
                    return FilesystemCallbacks.read(SessionFilesystemOperations.this.read(file, (long) count, offset), chunk, 0, count);
                }
                catch(IOException e) {
                    throw new FilesystemIOExceptionMappingService().map(e);
                }
            }

            public String getActivity() {
                return MessageFormat.format(LocaleFactory.localizedString("Downloading {0}", "Status"),
                        file.getName());
            }
        });
    }

    /**
     * Returns a stream over at most count bytes starting at offset, creating the reader on first
     * use with the remote size as allocation. The readable length is capped by the allocation.
     * Example: allocation 1000, offset 900, count 4096 give length 100. An offset at or past the
     * end yields an empty stream instead of an error, so reads past end-of-file return no data.
     */
    public InputStream read(final Path file, final Long count, final Long offset) throws BackgroundException {
        if(!this.contains(file, FilesystemCallbacks.Mode.read)) {
            // Get latest attributes
            final PathAttributes attr = this.getattr(file);
            log.debug("Open file with remote file {} size {}", file, attr.getSize());
            // Create buffer and read strategy for file
            this.open(file, EnumSet.of(FilesystemCallbacks.Mode.read), attr.getSize(), Application.notfound);
        }
        final FilesystemCacheReference reference = new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity());
        final ReadStrategy reader = readers.get(reference);
        log.debug("Return reader {} for file {}", reader, file);
        final MarkerBuffer buffer = buffers.get(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
        final long allocation;
        // A closed buffer has no local data, so the size comes from the remote attributes.
        // Otherwise the buffer length counts, covering data written locally but not yet on the
        // server.
        if(buffer.getState() == MarkerBuffer.State.closed) {
            // Get latest attributes
            final PathAttributes attr = this.getattr(file);
            log.debug("Set allocation size from file size {}", attr.getSize());
            allocation = attr.getSize();
        }
        else {
            log.debug("Set allocation size from buffer {}", buffer);
            allocation = buffer.length();
        }
        final Long length = Long.min(count, allocation - offset);
        // Incoming request with large offset
        try {
            if(offset >= allocation) {
                log.error("Offset {} out of range for file {} with length {}", offset, file, allocation);
                throw new InvalidOffsetException(String.format("Invalid offset %d for file size %s", offset, allocation));
            }
            // Open new input stream
            log.debug("Open file with remote file {} size {}", file, length);
            // Each read reports activity for this file to the reader registry through noop, before
            // and after the underlying read.
            final InputStream in = new ProxyInputStream(reader.read(file, length, offset)) {
                protected void afterRead(int n) {
                    readers.noop(reference);
                }

                protected void beforeRead(int n) {
                    readers.noop(reference);
                }
            };
            if(null == in) {
                log.warn("Failure opening input stream for file {}", file);
                throw new AccessDeniedException(String.format("Failure opening stream for file %s", file));
            }
            // Throttle download bandwidth
            final BandwidthThrottle throttle = new BandwidthThrottle(preferences.getFloat("queue.download.bandwidth.bytes"));
            if(throttle.getRate() == -1f) {
                return in;
            }
            log.warn("Throttle read from {} with {}", file, throttle);
            return new ThrottledInputStream(in, throttle);
        }
        catch(InvalidOffsetException e) {
            log.warn("Return null read stream for file {} with invalid read offset {}", file, offset);
            return new NullReadStrategy(0L).read(file, 0L, 0L);
        }
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int count, final long offset) throws BackgroundException {
        return pool.await(new Worker<Integer>() {
            @Override
            public Integer run(final Session<?> session) throws BackgroundException {
                try {
                    IOUtils.write(chunk.length > count ? Arrays.copyOf(chunk, count) : chunk, SessionFilesystemOperations.this.write(file, (long) count, offset));
                    return count;
                }
                catch(IOException e) {
                    throw new FilesystemIOExceptionMappingService().map(e);
                }
            }

            public String getActivity() {
                return MessageFormat.format(LocaleFactory.localizedString("Uploading {0}", "Status"),
                        file.getName());
            }
        });
    }

    /**
     * Returns a stream writing length bytes at offset, creating the writer on first use. The
     * allocation is the buffer length if the buffer is open, else the remote size with -1 treated
     * as 0. An allocation of 0 opens with write_truncate, any other with write. Example: a new
     * empty file opens truncated; an existing 500-byte file opens with allocation 500 so a partial
     * write keeps the remaining bytes.
     */
    public OutputStream write(final Path file, final Long length, final Long offset) throws BackgroundException {
        if(!this.contains(file, FilesystemCallbacks.Mode.write)) {
            final MarkerBuffer buffer = buffers.get(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
            final long allocation;
            if(buffer.getState() == MarkerBuffer.State.closed) {
                final PathAttributes attributes = this.getattr(file);
                allocation = attributes.getSize() != -1L ? attributes.getSize() : 0L;
            }
            else {
                allocation = buffer.length();
            }
            log.debug("Open file with remote file {} size {}", file, allocation);
            this.open(file, EnumSet.of(allocation == 0L ? FilesystemCallbacks.Mode.write_truncate : FilesystemCallbacks.Mode.write), allocation, Application.notfound);
        }
        final FilesystemCacheReference reference = new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity());
        final WriteStrategy writer = writers.get(reference);
        log.debug("Return writer {} for file {}", writer, file);
        // Reports activity for this file to the writer registry through noop around each write,
        // mirroring the read wrapper.
        final OutputStream out = new ProxyOutputStream(writer.write(file, length, offset)) {
            protected void afterWrite(int n) {
                writers.noop(reference);
            }

            protected void beforeWrite(int n) {
                writers.noop(reference);
            }
        };
        if(null == out) {
            log.warn("Failure opening output stream for file {}", file);
            throw new AccessDeniedException(String.format("Failure opening stream for file %s", file));
        }
        // Throttle upload bandwidth
        final BandwidthThrottle throttle = new BandwidthThrottle(preferences.getFloat("queue.upload.bandwidth.bytes"));
        if(!(throttle.getRate() == -1f)) {
            log.warn("Throttle write to {} with {}", file, throttle);
            return new ThrottledOutputStream(out, throttle);
        }
        return out;
    }

    @Override
    public Object lock(final Path file) throws BackgroundException {
        final String existingLockId = this.getLock(file);
        if(null != existingLockId) {
            log.warn("File {} is already locked with id {}", file, existingLockId);
            // Already locked
            return existingLockId;
        }
        try {
            final String lockId = pool.await(new FilesystemLockWorker(owners, file));
            if(lockId == null) {
                return null;
            }
            log.info("Lock file {} with id {}", file, lockId);
            // Cache lock for file and return
            locks.putIfAbsent(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()), lockId);
            return lockId;
        }
        catch(LockedException e) {
            // Change of lock status changes file attributes.
            cache.invalidate(file.getParent());
            log.warn("File {} is locked on server", file);
            throw e;
        }
        catch(BackgroundException e) {
            log.warn("Ignore failure {} trying to obtain lock for {}", e, file);
        }
        return null;
    }

    @Override
    public void unlock(final Path file) throws BackgroundException {
        if(!locks.containsKey(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()))) {
            log.warn("Unable to find a lock for file {}", file);
        }
        else {
            final String lockId = locks.get(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
            log.info("Unlock file {} with id {}", file, lockId);
            if(pool.await(new FilesystemUnlockWorker(new FilesystemUnlockWorker.Find() {
                @Override
                public boolean find(final Path file) {
                    try {
                        SessionFilesystemOperations.this.find(file.getParent(), file.getName(), FilesystemCallbacks.Flags.offline);
                        return true;
                    }
                    catch(BackgroundException ex) {
                        return false;
                    }
                }
            }, owners, file, lockId)) != null) {
                locks.remove(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()));
            }
        }
    }

    @Override
    public String getLock(final Path file) {
        return locks.getOrDefault(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity()), null);
    }

    @Override
    public FilesystemWriters writers() {
        return writers;
    }

    @Override
    public FilesystemReaders readers() {
        return readers;
    }

    @Override
    public FilesystemBuffers buffers() {
        return buffers;
    }

    @Override
    public Path reverse(final Inode inode) throws BackgroundException {
        final Path file = fileid.reverse(inode);
        return file.withAttributes(getattr(file));
    }

    @Override
    public void monitor(final Path directory, final boolean enable) {
        log.debug("{} monitoring {}", enable ? "Start" : "Stop", directory);
        if(enable) {
            indexer.submit(new FilesystemCacheReference(directory, bookmark.getProtocol().getCaseSensitivity()), directory);
        }
        else {
            indexer.remove(new FilesystemCacheReference(directory, bookmark.getProtocol().getCaseSensitivity()));
        }
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof SessionFilesystemOperations)) {
            return false;
        }
        final SessionFilesystemOperations that = (SessionFilesystemOperations) o;
        return Objects.equals(bookmark, that.bookmark);

    }

    @Override
    public int hashCode() {
        return Objects.hash(bookmark);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SessionFilesystem{");
        sb.append("bookmark=").append(bookmark);
        sb.append(", controller=").append(controller);
        sb.append('}');
        return sb.toString();
    }
}
