/*
 * Turns a remote session into a mounted filesystem. Each filesystem call, such as open, read,
 * write, rename, delete, list, lookup, attributes or locking, becomes a worker that runs against a
 * borrowed session, either on the blocking executor while the caller waits or on the threaded
 * executor without waiting. Open files are tracked in two concurrent maps keyed by path reference,
 * one of write strategies and one of read strategies, each backed by a marker buffer from the
 * shared buffer set; open must create them before read or write use them, and close removes them.
 * Remote attributes are kept in an LRU cache, which rename, delete, close and setattr refresh or
 * drop, and server locks are recorded by path so that close, delete and unmount can release them.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.MappingMimeTypeService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.PathNormalizer;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionTimeoutException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.BackgroundActionRegistry;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.cyberduck.core.vault.DisabledVaultRegistry;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.exception.FilesystemIOExceptionMappingService;
import ch.iterate.mountainduck.exception.InvalidOffsetException;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.fs.status.FileStatusService;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.DisabledDirectoryIndexer;
import ch.iterate.mountainduck.io.DelegatingReadStrategy;
import ch.iterate.mountainduck.io.DelegatingWriteStrategy;
import ch.iterate.mountainduck.io.NullReadStrategy;
import ch.iterate.mountainduck.io.ReadStrategy;
import ch.iterate.mountainduck.io.WriteStrategy;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.DisabledSyncQueue;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.threading.BlockingWorkerExecutor;
import ch.iterate.mountainduck.threading.ThreadedWorkerExecutor;
import ch.iterate.mountainduck.threading.WorkerExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Inode is the file id type that the fileid mapper hands out for paths; mkdir, touch and symlink
 * return it.
 */
public abstract class SessionFilesystem<Inode> implements
        FilesystemOperations<Inode>,
        Filesystem,
        FilesystemSessionPool,
        FileStatusService,
        FileOverlayIconService {

    private static final Logger log = Logger.getLogger(SessionFilesystem.class.getName());

    /**
     * Backs execute(worker) and execute(worker, pool): workers submitted here are awaited through
     * await, so the caller gets the result or the mapped exception.
     */
    private final BlockingWorkerExecutor blockingWorkerExecutor;

    /**
     * Used for work whose future is not awaited here: the quota refresh, directory listings,
     * find's parent listing, and timestamp, chmod and ACL updates.
     */
    private final ThreadedWorkerExecutor threadedWorkerExecutor;

    /**
     * Read during field initialization, so the blacklist patterns and the attributes cache size
     * below are fixed once an instance is constructed.
     */
    private final Preferences preferences = PreferencesFactory.get();

    static {
        // Performs one mime lookup when the class is loaded, so any lazy setup that this lookup
        // triggers runs at class load rather than during the first file operation.
        new MappingMimeTypeService().getMime("");
    }

    /**
     * Reported by the subclass through getMountStatus.
     */
    public enum State {
        closed,
        busy,
        idle,
    }

    /**
     * Returned by quota until the background quota worker stores a result; it carries zero and
     * Long.MAX_VALUE.
     */
    public static final Quota.Space QUOTA_UNKNOWN = new Quota.Space(0L, Long.MAX_VALUE);
    /**
     * Custom attribute key set to "true" by setattr when a timestamp change is held back because
     * the file is temporary or open for writing.
     */
    public static final String SET_MODIFICATION_DATE = "set_modification_date";
    /**
     * Custom attribute key set to "true" by setattr when a permission change is held back for the
     * same two reasons.
     */
    public static final String SET_PERMISSIONS = "set_permissions";

    /**
     * Identity of this filesystem: equals and hashCode compare only this host.
     */
    protected final Host bookmark;

    /**
     * Mount location
     */
    protected Local volume;

    /**
     * Working directory
     */
    protected Path workdir;

    /**
     * Path to file id cache.
     */
    protected FilesystemCache cache;

    /**
     * Map path to file id
     */
    protected final FileidMapper<Inode> fileid;

    /**
     * Directory listing generation cache
     */
    protected final FilesystemDirectoryGenerations generations;

    /**
     * Holds at most one writer per path reference; open adds entries and close removes them, and
     * check-then-put runs while synchronized on this map so that two concurrent opens cannot both
     * install a writer.
     */
    private final Map<FilesystemCacheReference, WriteStrategy> writers
            = new ConcurrentHashMap<>(1);
    /**
     * Holds at most one reader per path reference, under the same synchronized check-then-put rule
     * as writers.
     */
    private final Map<FilesystemCacheReference, ReadStrategy> readers
            = new ConcurrentHashMap<>(1);
    /**
     * Marker buffers shared by readers and writers of a file; their open or closed state decides
     * whether sizes come from the buffer or from remote attributes.
     */
    protected final FilesystemBuffers buffers = new FilesystemBuffers();

    /**
     * Client to throw callbacks from
     */
    protected final Controller controller;

    /**
     * Remote metadata.
     */
    private final LRUCache<FilesystemCacheReference, PathAttributes> attributesCache
            = LRUCache.usingLoader(reference -> reference.getFile().attributes(), preferences.getLong("fs.sync.attributes.cache.size"));

    /**
     * Files locked by us.
     */
    protected final Set<FilesystemCacheReference> owners = ConcurrentHashMap.newKeySet();

    /**
     * Handles to locks that we control.
     */
    protected final Map<FilesystemCacheReference, String> locks = new ConcurrentHashMap<>();

    /**
     * Cached quota information
     */
    private final AtomicReference<Quota.Space> quota = new AtomicReference<>(null);

    /**
     * Default filename blacklist
     */
    protected final FilesystemFilenameBlacklist blacklist = new PreferencesFilesystemFilenameBlacklist("fs.filenames.blacklist.enable",
            new FilesystemFilenameBlacklistChain(
                    new RegexFilesystemFilenameBlacklist(preferences.getList("fs.filenames.metadata.regexp")),
                    new RegexFilesystemFilenameBlacklist(preferences.getList("fs.filenames.blacklist.regexp"))
            )
    );

    /**
     * Temporary filename blacklist
     */
    protected final FilesystemFilenameBlacklist temporary = new TemporaryFilesystemFilenameBlacklist();

    /**
     * Lock file naming patterns
     */
    protected final LockPatternService lockpatterns = new ChainedLockPatternService(
            new MicrosoftOfficeLockPatternService(),
            new MicrosoftAccessLockPatternService(),
            new OpenOfficeLockPatternService()
    );

    /**
     * Lock owner files
     */
    protected final FilesystemFilenameBlacklist lockowner =
            new PreferencesFilesystemFilenameBlacklist("fs.lock.enable",
                    new RegexFilesystemFilenameBlacklist(preferences.getList("fs.filenames.lockowner.regexp"))
            );

    /**
     * Files that obtain a lock when opened for writing
     */
    protected final FilesystemFilenameBlacklist lockinitiators =
            new PreferencesFilesystemFilenameBlacklist("fs.lock.enable",
                    new FilesystemFilenameBlacklistChain(
                            new RegexFilesystemFilenameBlacklist(preferences.getList("fs.lock.filenames.regexp.microsoftoffice")),
                            new RegexFilesystemFilenameBlacklist(preferences.getList("fs.lock.filenames.regexp.microsoftaccess")),
                            new RegexFilesystemFilenameBlacklist(preferences.getList("fs.lock.filenames.regexp.openoffice"))
                    )
            );

    /**
     * Skip temporary move
     */
    protected final FilesystemFilenameBlacklist skipmove =
            new PreferencesFilesystemFilenameBlacklist("fs.filenames.temporary.move.skip",
                    new RegexFilesystemFilenameBlacklist(preferences.getList("fs.filenames.temporary.move.regexp")));

    /**
     * Files for which attributes are fetched from the server when not cached
     */
    protected final FilesystemFilenameBlacklist nocache =
            new RegexFilesystemFilenameBlacklist(preferences.getList("fs.filenames.nocache.regexp"));

    /**
     * Background tasks
     */
    protected final BackgroundActionRegistry registry = new BackgroundActionRegistry();

    /**
     * Starts with an empty path cache wrapped so that entries resolve through the fileid mapper;
     * withCache may replace it later. Both executors get the same connect callback and registry,
     * so tasks from either appear in getRegistry.
     */
    protected SessionFilesystem(final Controller controller, final Host bookmark,
                                final ConnectCallback connect, FileidMapper<Inode> fileid,
                                final FilesystemDirectoryGenerations generations) {
        this.controller = controller;
        this.bookmark = bookmark;
        this.fileid = fileid;
        this.cache = new InodeFilesystemPathCache<>(FilesystemCache.empty(), this.fileid);
        this.generations = generations;
        this.blockingWorkerExecutor = new BlockingWorkerExecutor(controller, bookmark, connect, registry);
        this.threadedWorkerExecutor = new ThreadedWorkerExecutor(controller, bookmark, connect, registry);
    }

    public BackgroundActionRegistry getRegistry() {
        return registry;
    }

    /**
     * A new disabled indexer is returned on each call.
     */
    public DirectoryIndexer getIndexer() {
        return new DisabledDirectoryIndexer();
    }

    /**
     * A new disabled queue is returned on each call.
     */
    public SyncQueue getQueue() {
        return new DisabledSyncQueue();
    }

    /**
     * Mount read-write
     */
    public void mount(final Path workdir) throws BackgroundException {
        // Delegates with read-write options.
        this.mount(workdir, Filesystem.Options.readwrite);
    }

    @Override
    public void mount(final Path workdir, final Filesystem.Options options) throws BackgroundException {
        // Only the working directory is recorded, and options are not used here; find and compose
        // resolve paths relative to it.
        this.workdir = workdir;
    }

    /**
     * @param dataCache Mountpoint
     */
    public SessionFilesystem<Inode> withMountpoint(final Local dataCache) {
        // Sets the local mount location returned by getMountpoint; returns this for chaining.
        this.volume = dataCache;
        return this;
    }

    /**
     * @param filesystemCache New path cache
     */
    public SessionFilesystem<Inode> withCache(final FilesystemCache filesystemCache) {
        // Replaces the path cache used by every worker created after this call; workers already
        // built keep the old instance.
        this.cache = filesystemCache;
        return this;
    }

    @Override
    public Local getMountpoint() {
        return volume;
    }

    public Path getWorkdir() {
        return workdir;
    }

    @Override
    public Host getHost() {
        return bookmark;
    }

    @Override
    public VaultRegistry getVault() {
        return new DisabledVaultRegistry();
    }

    /**
     * Cache of path to inode for this connection
     */
    @Override
    public FilesystemCache getCache() {
        return cache;
    }

    /**
     * Cache of file id to directory listing generation id
     */
    public FilesystemDirectoryGenerations getGenerations() {
        return generations;
    }

    public LocalCache<?> getLocalCache() {
        // Throws unless a subclass overrides it.
        throw new UnsupportedOperationException();
    }

    public abstract State getMountStatus();

    public SyncOption.Mode getSyncOption() {
        // Defaults to online mode, consistent with the remote status and online badge below.
        return SyncOption.Mode.online;
    }

    @Override
    public Status getStatus(final Path file) {
        return new Status(SyncState.remote);
    }

    @Override
    public Badge getBadge(final Path file) {
        return Badge.online;
    }

    /**
     * Transfer history
     */
    public FileHistory getHistory() {
        return FileHistory.EMPTY;
    }

    @Override
    public void release(final Session<?> session) {
        // Releases with no failure attached.
        this.release(session, null);
    }

    @Override
    public Session<?> borrow() throws BackgroundException {
        // Borrows a session marked as running.
        return borrow(BackgroundActionState.running);
    }

    @Override
    public abstract void release(Session<?> session, BackgroundException failure);

    /**
     * Invalidate cache for file and directory listings
     *
     * @param workdir File path
     */
    public void invalidate(final Path workdir) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Invalidate directory %s", workdir));
        }
        // Increments the directory's listing generation and then drops its cached entries, so
        // callers that compare generations see the change and later lookups miss the cache.
        generations.increment(workdir);
        cache.invalidate(workdir);
    }

    @Override
    public void shutdown() {
        // Shuts down both executors; any worker submitted afterwards depends on how the executors
        // handle a closed state.
        blockingWorkerExecutor.shutdown();
        threadedWorkerExecutor.shutdown();
    }

    /**
     * Cleanup.
     *
     * @throws BackgroundException Failure closing session
     */
    @Override
    public void unmount() throws BackgroundException {
        // Order matters: cache and buffers are cleared first, then every recorded lock is
        // released, and only then are the executors shut down, because each unlock worker is run
        // and awaited on the blocking executor.
        cache.clear();
        // Invalidate buffers
        buffers.clear();
        // Unlock all files we have a lock for
        for(Map.Entry<FilesystemCacheReference, String> e : locks.entrySet()) {
            // Calls the unlock worker directly instead of unlock, so no entry is removed from
            // locks while it is being iterated.
            execute(new FilesystemUnlockWorker(lockpatterns, this, owners, e.getKey().getFile(), e.getValue()));
        }
        // Shutdown executors
        shutdown();
    }

    /**
     * Return available and used quota information
     */
    @Override
    public Quota.Space quota(final Path directory) throws BackgroundException {
        // The first call stores QUOTA_UNKNOWN and starts the quota worker on the threaded executor
        // without waiting, so that call returns QUOTA_UNKNOWN. Because the reference is then
        // non-null, later calls skip the worker and return whatever value the worker has stored.
        if(null == quota.get()) {
            quota.set(QUOTA_UNKNOWN);
            execute(new FilesystemQuotaWorker(quota), threaded(), this);
        }
        return quota.get();
    }

    /**
     * write_truncate opens for writing with an explicit new size; open and close treat it like
     * write, except that open with size zero first closes any existing writer.
     */
    public enum Mode {
        read,
        write,
        write_truncate
    }

    @Override
    public MarkerBuffer buffer(final Path file) {
        // Looks up the buffer already registered for the path; open creates buffers with
        // getOrCreate.
        return buffers.get(file);
    }

    /**
     * Allocate buffer for writing
     */
    @Override
    public void open(final Path file, final Mode flags, final Long allocate, final Application application) throws BackgroundException {
        // allocate is the size the buffer is set to. Example: open(f, write, 500) with no writer
        // creates a 500-byte buffer; a later open(f, write_truncate, 0) closes that writer and
        // creates a fresh one.
        if(log.isDebugEnabled()) {
            log.debug(String.format("Open file %s in %s mode with allocation size %d", file, flags, allocate));
        }
        // write_truncate with allocate 0 closes an existing writer so that the write case below
        // builds a new one; with a non-zero allocation the writer is kept and only its buffer is
        // truncated. It then falls through into write.
        switch(flags) {
            case write_truncate:
                if(this.contains(file, Mode.write)) {
                    if(0L == allocate) {
                        if(log.isInfoEnabled()) {
                            log.info(String.format("Close writer for file %s", file));
                        }
                        this.close(file, Mode.write, application);
                    }
                }
                // No break
            case write:
                // Create new allocation if channel is not open or use existing resource
                if(log.isInfoEnabled()) {
                    log.info(String.format("Create new delegating write strategy for file %s", file));
                }
                // New writer: the buffer is created if needed, sized when allocate is positive,
                // and the writer is built from cached attributes. The key is checked again under
                // the map lock because another thread may have added a writer after the contains
                // check.
                if(!this.contains(file, Mode.write)) {
                    final MarkerBuffer buffer = buffers.getOrCreate(file);
                    if(allocate > 0L) {
                        buffer.truncate(allocate);
                    }
                    final PathAttributes attr = getattr(file);
                    synchronized(writers) {
                        if(!writers.containsKey(new FilesystemCacheReference(file))) {
                            writers.put(new FilesystemCacheReference(file), new DelegatingWriteStrategy(this, file.withAttributes(attr), cache, flags, buffer,
                                    LoginCallbackFactory.get(controller), temporary, lockowner));
                        }
                    }
                }
                else {
                    // An existing writer keeps its strategy; only the buffer length changes, for
                    // example growing to allocate = 2048.
                    if(allocate > 0L) {
                        // Truncate on existing writer
                        final MarkerBuffer buffer = buffers.get(file);
                        buffer.truncate(allocate);
                    }
                }
                // Files matching the lock initiator patterns take a server lock on every open for
                // writing; lock reuses an id already held for the file.
                if(lockinitiators.contains(file)) {
                    // Open an initiator of a lock file. Must obtain lock.
                    this.lock(file);
                }
                break;
        }
        // A second switch only handles read, since the write cases leave the first switch through
        // break.
        switch(flags) {
            case read:
                if(!this.contains(file, Mode.read)) {
                    if(log.isInfoEnabled()) {
                        log.info(String.format("Create new offset read strategy for file %s", file));
                    }
                    final MarkerBuffer buffer = buffers.getOrCreate(file);
                    // The buffer is sized to the remote length only while it is closed; an open
                    // buffer, for example one still being written, keeps its current length.
                    if(buffer.getState() == MarkerBuffer.State.closed) {
                        // Will be used for reading
                        if(allocate > 0L) {
                            buffer.truncate(allocate);
                        }
                    }
                    // Passes the fs.open.cache.enable preference as the cached flag; when that is
                    // false, files on the nocache list get fresh attributes from the server.
                    final PathAttributes attr = getattr(file, preferences.getBoolean("fs.open.cache.enable"));
                    synchronized(readers) {
                        if(!readers.containsKey(new FilesystemCacheReference(file))) {
                            readers.put(new FilesystemCacheReference(file), new DelegatingReadStrategy(this, file.withAttributes(attr), cache, flags, buffer,
                                    LoginCallbackFactory.get(controller), temporary));
                        }
                    }
                }
                else {
                    if(log.isDebugEnabled()) {
                        // A reader already exists, so this open reuses it and nothing changes.
                        log.debug(String.format("Ignore open with flag %s for file %s with reader %s", flags, file, readers.get(new FilesystemCacheReference(file))));
                    }
                }
                break;
        }
    }

    @Override
    public boolean contains(final Path file, final Mode flags) {
        // Both write modes map to the writer table, so contains(f, write_truncate) equals
        // contains(f, write).
        switch(flags) {
            case write:
            case write_truncate:
                synchronized(writers) {
                    return writers.containsKey(new FilesystemCacheReference(file));
                }
            case read:
                synchronized(readers) {
                    return readers.containsKey(new FilesystemCacheReference(file));
                }
        }
        return false;
    }

    /**
     * Closing handle to file
     */
    @Override
    public Object close(final Path file, final Mode flags, final Application application) throws BackgroundException {
        // In the write case every path returns or throws, so control never falls into the read
        // case. The outer finally unlocks the file even when no writer was found, and unlock only
        // logs when no lock is recorded.
        switch(flags) {
            case write_truncate:
            case write:
                try {
                    if(!this.contains(file, Mode.write)) {
                        if(log.isDebugEnabled()) {
                            log.debug(String.format("No writer to close found for %s", file));
                        }
                        return null;
                    }
                    synchronized(writers) {
                        final WriteStrategy writer = writers.get(new FilesystemCacheReference(file));
                        if(log.isInfoEnabled()) {
                            log.info(String.format("Close writer %s for %s", writer, file));
                        }
                        try {
                            // Returns whatever the writer's close yields; a connection timeout is
                            // logged and yields null instead of failing the close.
                            return writer.close();
                        }
                        catch(ConnectionTimeoutException e) {
                            log.warn(String.format("Ignore timeout closing writer for %s", file));
                            return null;
                        }
                        finally {
                            // The writer is removed and the cached attributes dropped even if
                            // close throws, so the next getattr reloads them and the next write
                            // opens a new writer.
                            writers.remove(new FilesystemCacheReference(file));
                            // Invalidate cache entry to retrieve updated.
                            attributesCache.remove(new FilesystemCacheReference(file));
                        }
                    }
                }
                finally {
                    this.unlock(file);
                }
            case read:
                // Closing a file that has no reader only logs; a reader's timeout on close is
                // ignored, and the entry is always removed.
                if(this.contains(file, Mode.read)) {
                    synchronized(readers) {
                        final ReadStrategy reader = readers.get(new FilesystemCacheReference(file));
                        if(log.isInfoEnabled()) {
                            log.info(String.format("Close reader %s for %s", reader, file));
                        }
                        try {
                            reader.close();
                        }
                        catch(ConnectionTimeoutException e) {
                            log.warn(String.format("Ignore timeout closing reader for %s", file));
                        }
                        finally {
                            readers.remove(new FilesystemCacheReference(file));
                        }
                    }
                }
                else {
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("No reader to close found for %s", file));
                    }
                }
                break;
            default:
                log.error(String.format("Unhandled flag %s", flags));
        }
        return null;
    }

    /**
     * @param directory Directory to create
     * @return Attributes of directory
     * @throws BackgroundException If not created
     */
    @Override
    public Inode mkdir(Path directory) throws BackgroundException {
        // The worker returns the created directory path, which the mapper then turns into an
        // inode, creating one if the path is new.
        return fileid.getOrCreate(this.execute(new FilesystemCreateDirectoryWorker(cache, directory)));
    }

    /**
     * Create empty file
     *
     * @param file New empty file
     * @return Fileid
     * @throws BackgroundException If operation fails
     */
    @Override
    public Inode touch(final Path file) throws BackgroundException {
        // After creating the file remotely, it is opened with write_truncate and allocation 0, so
        // any earlier writer is closed and an empty buffer backs the new file. Lock owner files
        // are added to owners for the lock workers.
        final Path result = this.execute(new FilesystemTouchWorker(this, cache, file, temporary));
        this.open(result, Mode.write_truncate, 0L, Application.notfound);
        if(lockowner.contains(result)) {
            owners.add(new FilesystemCacheReference(result));
        }
        return fileid.getOrCreate(result);
    }

    /**
     * Worked example: buffer length 100, truncate to 150 sets the buffer to 150 and writes 50 zero
     * bytes at offset 100. Truncating to 40 writes nothing, since diff is -60. The buffer is read
     * before open so that current is the size before truncation.
     */
    @Override
    public void truncate(Path file, long size) throws BackgroundException {
        // Remember current file size
        final MarkerBuffer buffer = buffers.get(file);
        final long current = buffer.length();
        this.open(file, Mode.write_truncate, size, Application.notfound);
        if(size == 0L) {
            // Set to zero
            try {
                // Truncating to zero also writes an empty array through a zero-length writer
                // stream at offset 0.
                this.write(file, 0L, 0L).write(new byte[0]);
            }
            catch(IOException e) {
                throw new DefaultIOExceptionMappingService().map(e);
            }
        }
        // Reset to previous size
        final int diff = Long.valueOf(size - current).intValue();
        buffer.truncate(size);
        if(diff > 0) {
            try {
                buffer.write(new byte[diff], current);
            }
            catch(IOException e) {
                throw new DefaultIOExceptionMappingService().map(e);
            }
        }
    }

    /**
     * @param symlink Symlink to create
     * @param target  Path symlink points to
     * @return File id of symlink
     * @throws BackgroundException If not created
     */
    @Override
    public Inode symlink(Path symlink, Path target) throws BackgroundException {
        // The worker's result is not used; the inode comes from the requested symlink path.
        this.execute(new FilesystemSymlinkWorker(cache, symlink, target));
        return fileid.getOrCreate(symlink);
    }

    /**
     * @param selected Old name
     * @param renamed  New name
     * @return Moved files mapped to their new location
     */
    @Override
    public Map<Path, Path> rename(final Path selected, final Path renamed) throws BackgroundException {
        // The worker returns each moved path mapped to its new location; both sides are dropped
        // from the attributes cache so that the next getattr reloads them.
        Map<Path, Path> result = this.execute(new FilesystemMoveWorker(this, cache, selected, renamed, temporary, skipmove));
        for(Map.Entry<Path, Path> entry : result.entrySet()) {
            attributesCache.remove(new FilesystemCacheReference(entry.getKey()));
            attributesCache.remove(new FilesystemCacheReference(entry.getValue()));
        }
        return result;
    }

    /**
     * Delete file or folder
     *
     * @param file File or folder to delete
     * @return Deleted files
     */
    @Override
    public List<Path> delete(final Path file) throws BackgroundException {
        // For each path the worker reports as deleted, its fileid mapping and cached attributes
        // are dropped. If the requested target matches the lock owner patterns, owner entries are
        // removed and every held lock whose file name matches the pattern derived from that target
        // is released.
        List<Path> list = this.execute(new FilesystemDeleteWorker(this, cache, file));
        for(Path f : list) {
            if(lockowner.contains(file)) {
                // Remove any locks we obtained for this file.
                owners.remove(new FilesystemCacheReference(f));
                final Pattern pattern = lockpatterns.match(file);
                for(FilesystemCacheReference r : locks.keySet()) {
                    if(pattern.matcher(r.getFile().getName()).matches()) {
                        this.unlock(r.getFile());
                    }
                }
            }
            fileid.remove(f);
            attributesCache.remove(new FilesystemCacheReference(f));
        }
        return list;
    }

    /**
     * Returns the files contained in the given directory
     *
     * @param directory File path
     * @return Directory listing
     */
    @Override
    public Worker<AttributedList<Path>> list(final Path directory, final FilesystemListProgressListener listener, final long fromCookie) throws BackgroundException {
        // The listing runs on the threaded executor and is not awaited; the worker is returned so
        // the caller can follow it through the listener or cancel it. A zero cookie uses the cache
        // and expiry preferences; any other cookie forces the cache with expiry -1.
        final FilesystemListWorker worker = new FilesystemListWorker(this, cache, directory, listener);
        this.execute(
                worker.withCache(0L == fromCookie ? preferences.getBoolean("fs.readdir.cache.enable") : true)
                        .withCacheExpiry(0L == fromCookie ? preferences.getLong("fs.readdir.cache.expiry.ms") : -1L), threaded());
        return worker;
    }

    /**
     * Build path for filename relative to working directory
     *
     * @param filepath File path
     * @return Normalized path for filepath
     */
    public Path compose(final Path workdir, final String filepath, final EnumSet<AbstractPath.Type> type) {
        // Builds the path one segment at a time by recursing on the parent until it reaches "/".
        // Example: "/docs/a.txt" resolves "/docs" from the workdir, and if "/docs" already has an
        // inode its stored path is used as the parent for "a.txt". Intermediate segments are
        // always typed as directories.
        if(StringUtils.equals(String.valueOf('/'), filepath)) {
            // Absolute path requested
            return workdir;
        }
        try {
            final Inode inode = fileid.get(this.compose(workdir, PathNormalizer.parent(filepath, '/'), EnumSet.of(AbstractPath.Type.directory)));
            // Child of known parent directory
            return new Path(fileid.reverse(inode), PathNormalizer.name(filepath), type);
        }
        catch(NotfoundException e) {
            // The parent has no inode yet, so it is composed again and a new path is built under
            // it.
            final Path parent = this.compose(workdir, PathNormalizer.parent(filepath, '/'), EnumSet.of(AbstractPath.Type.directory));
            return new Path(parent, PathNormalizer.name(filepath), type);
        }
    }

    /**
     * Lookup with list and filter
     */
    @Override
    public Path find(final Path workdir, final String filepath, final FilesystemOperations.Flags flags) throws BackgroundException {
        // flags are not used; each lookup gets a fresh incremental listener for the bookmark.
        return this.find(workdir, filepath, new FilesystemIncrementalListProgressListener(bookmark));
    }

    protected Path find(final Path workdir, final String filepath, final FilesystemListProgressListener listener) throws BackgroundException {
        // Returns the mounted working directory, not the workdir argument.
        if(StringUtils.equals(String.valueOf('/'), filepath)) {
            // Absolute path requested
            return this.workdir;
        }
        final Path file = this.compose(workdir, filepath, EnumSet.of(AbstractPath.Type.directory));
        // A composed path equal to the mounted working directory by cache reference returns the
        // stored instance, which keeps its attributes.
        if(new FilesystemCacheReference(file).test(this.workdir)) {
            // Lookup of working directory
            return this.workdir;
        }
        // Looks first in the parent's cached listing, after the listing filter, and matches names
        // using the protocol's case sensitivity.
        final Path cached = cache.get(file.getParent())
                .filter(new FilesystemListFilter())
                .find(new FilenameMatchPathPredicate(file, bookmark.getProtocol().getCaseSensitivity()));
        if(null == cached) {
            // Blacklisted names fail with not found without any listing.
            if(blacklist.contains(file)) {
                log.debug(String.format("Ignore lookup for %s", file));
                throw new NotfoundException(filepath);
            }
            // List parent directory to find file
            final FilesystemListWorker worker = new FilesystemListWorker(this, cache, file.getParent(), listener)
                    .withCache(preferences.getBoolean("fs.find.cache.enable"));
            // The parent listing runs on the threaded executor and is not awaited; the listener is
            // searched with the absolute path from normalize, and the listing is cancelled once
            // search returns.
            this.execute(worker, threaded());
            Path found = listener.search(this.normalize(workdir, filepath));
            worker.cancel();
            // Merges the found path's attributes through getattr, so buffer sizes and cached
            // modification dates apply.
            return found.withAttributes(this.getattr(found));
        }
        // Return cached reference
        return cached.withAttributes(this.getattr(cached));
    }

    @Override
    public EnumSet<AbstractPath.Type> type(Path file) {
        return file.getType();
    }

    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        // Uses cached attributes, so this never triggers a server fetch.
        return this.getattr(file, true);
    }

    protected PathAttributes getattr(final Path file, boolean cached) throws BackgroundException {
        // A server fetch happens only when caching is off for this call, the name is on the
        // nocache list, and the file is neither blacklisted, a lock owner file nor open for
        // writing. The result is stored in the attributes cache.
        if(!cached && nocache.contains(file) && !blacklist.contains(file) && !lockowner.contains(file) && !this.contains(file, Mode.write)) {
            // Fetch attributes from server
            final PathAttributes attr = this.execute(
                    new FilesystemAttributesWorker(this, cache, file)
                            .withCache(preferences.getBoolean("fs.getattr.cache.enable"))
                            .withCacheExpiry(preferences.getLong("fs.getattr.cache.expiry.ms")));
            attributesCache.put(new FilesystemCacheReference(file), attr);
            return attr;
        }
        // May return the previously cached attributes.
        final PathAttributes cachedAttr = preferences.getBoolean("fs.attributes.cache.enable") ? attributesCache.get(new FilesystemCacheReference(file)) : file.attributes();
        // The cache loader returns the file's own attributes object on a miss, and with the cache
        // disabled cachedAttr is that same object, so reference identity below means no earlier
        // entry.
        final PathAttributes attr;
        // Three cases: a miss copies the file's attributes; a cached entry whose modification date
        // differs by more than the threshold is dropped; otherwise the cached date wins. For
        // example, with a threshold of 1000 ms, dates 5000 ms apart drop the entry, while 300 ms
        // apart keep the cached date.
        if(file.attributes() == cachedAttr) {
            // Cache miss
            attr = new PathAttributes(file.attributes());
        }
        else if(java.lang.Math.abs(file.attributes().getModificationDate() - cachedAttr.getModificationDate()) > preferences.getLong("fs.attributes.cache.mtime.threshold.ms")) {
            // We got another file that is cached with different mtime.
            attributesCache.remove(new FilesystemCacheReference(file));
            attr = new PathAttributes(file.attributes());
        }
        else {
            // Use cached modification date
            attr = new PathAttributes(file.attributes());
            // Keeps the cached modification date, for example one stored by setattr, over the
            // value the listing reported.
            attr.setModificationDate(cachedAttr.getModificationDate());
        }
        // File length from buffer
        if(file.isFile()) {
            // An open buffer is the source of file size; while it is closed the remote size is
            // used, with -1 (unknown) reported as 0. Directories always report size 0.
            final MarkerBuffer buffer = this.buffer(file);
            if(buffer.getState() == MarkerBuffer.State.closed) {
                attr.setSize(-1L != file.attributes().getSize() ? file.attributes().getSize() : 0L);
            }
            else {
                attr.setSize(buffer.length());
            }
        }
        else {
            attr.setSize(0L);
        }
        return attr;
    }

    @Override
    public void setattr(final Path file, final long timestamp) throws BackgroundException {
        // The timestamp is always set on the path itself, and it is sent to the server only when
        // fs.setattr.mtime is enabled.
        file.attributes().setModificationDate(timestamp);
        if(preferences.getBoolean("fs.setattr.mtime")) {
            // For temporary files or files open for writing, nothing is sent; instead a copy of
            // the custom map with SET_MODIFICATION_DATE set replaces it.
            if(new TemporaryFileMarker().contains(file) || this.contains(file, Mode.write)) {
                if(log.isDebugEnabled()) {
                    log.debug(String.format("Skip setting timestamp for %s", file));
                }
                // Keep reference
                final Map<String, String> properties = new HashMap<>(file.attributes().getCustom());
                properties.put(SET_MODIFICATION_DATE, String.valueOf(true));
                file.attributes().setCustom(properties);
            }
            else {
                try {
                    // The timestamp worker's future is not awaited; the new attributes are cached
                    // at once so that getattr returns the set date.
                    this.execute(new FilesystemTimestampWorker(this, file, timestamp), threaded());
                }
                catch(UnsupportedException e) {
                    log.warn(String.format("Ignore failure %s", e));
                }
                attributesCache.put(new FilesystemCacheReference(file), file.attributes());
            }
        }
    }

    /**
     * Set permission with chmod and ACL if enabled
     */
    @Override
    public void setattr(final Path file, final Permission permission) throws BackgroundException {
        // The permission is always set on the path; remote changes are held back, flagged with
        // SET_PERMISSIONS, for temporary files or files open for writing.
        file.attributes().setPermission(permission);
        if(new TemporaryFileMarker().contains(file) || this.contains(file, Mode.write)) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Skip setting permissions for %s", file));
            }
            final Map<String, String> properties = new HashMap<>(file.attributes().getCustom());
            properties.put(SET_PERMISSIONS, String.valueOf(true));
            file.attributes().setCustom(properties);
        }
        else {
            // chmod and ACL updates are controlled by separate preferences, and each is submitted
            // to the threaded executor without waiting; the attributes cache is then updated even
            // if neither preference is on.
            if(preferences.getBoolean("fs.setattr.chmod")) {
                try {
                    this.execute(new FilesystemPermissionWorker(file, permission), threaded());
                }
                catch(UnsupportedException e) {
                    log.warn(String.format("Ignore failure %s", e));
                }
            }
            if(preferences.getBoolean("fs.setattr.acl")) {
                try {
                    this.execute(new FilesystemAclWorker(file, permission), threaded());
                }
                catch(UnsupportedException e) {
                    log.warn(String.format("Ignore failure %s", e));
                }
            }
            attributesCache.put(new FilesystemCacheReference(file), file.attributes());
        }
    }

    /**
     * @param workdir Path used to resolve the relative path input with
     * @param input   Relative path
     * @return Absolute path
     */
    protected String normalize(final Path workdir, final String input) {
        // Example: workdir "/home/u" and input "a/b" give "/home/u/a/b"; under the root workdir
        // the input is only normalized as absolute. "/" is returned unchanged.
        if(StringUtils.equals(String.valueOf('/'), input)) {
            // Absolute path requested
            return input;
        }
        else {
            if(workdir.isRoot()) {
                return PathNormalizer.normalize(input, true);
            }
            return String.format("%s%s", workdir.getAbsolute(), PathNormalizer.normalize(input, true));
        }
    }

    @Override
    public int read(Path file, final byte[] content, long offset, int length) throws BackgroundException {
        // Opens or reuses the reader stream, then reads on the blocking executor; IOUtils.read
        // returns the bytes read, which can be fewer than length at end of stream.
        final InputStream in = this.read(file, Long.valueOf(length), offset);
        return this.execute(new Worker<Integer>() {
            @Override
            public Integer run(Session<?> s) throws BackgroundException {
                try {
                    return IOUtils.read(in, content, 0, length);
                }
                catch(IOException e) {
                    throw new FilesystemIOExceptionMappingService().map(e);
                }
            }
        });
    }

    public InputStream read(Path file, final Long bufferlength, final Long offset) throws BackgroundException {
        // Opens a reader on first use, sized from the file's attributes. The readable amount comes
        // from the open buffer, or from remote attributes while the buffer is closed.
        if(!this.contains(file, Mode.read)) {
            final PathAttributes attr = getattr(file);
            if(log.isDebugEnabled()) {
                log.debug(String.format("Open file with remote file %s size %d", file, attr.getSize()));
            }
            this.open(file, Mode.read, attr.getSize(), Application.notfound);
        }
        final ReadStrategy reader = readers.get(new FilesystemCacheReference(file));
        if(log.isDebugEnabled()) {
            log.debug(String.format("Return reader %s for file %s", reader, file));
        }
        final long allocation;
        final MarkerBuffer buffer = buffers.get(file);
        if(buffer.getState() == MarkerBuffer.State.closed) {
            final PathAttributes attr = getattr(file);
            allocation = attr.getSize();
        }
        else {
            allocation = buffer.length();
        }
        // Example: allocation 1000, offset 900 and bufferlength 4096 give length 100, so the read
        // stops at end of file.
        final Long length = Long.min(bufferlength, allocation - offset);
        try {
            // An offset at or beyond the allocation is not sent to the reader; the catch below
            // returns a stream from a null read strategy instead.
            if(offset >= allocation) {
                log.error(String.format("Offset %d out of range for file %s with length %d", offset, file, allocation));
                throw new InvalidOffsetException(String.format("Invalid offset %d for file size %s", offset, allocation));
            }
            if(log.isDebugEnabled()) {
                log.debug(String.format("Open file with remote file %s size %d", file, length));
            }
            final InputStream in = reader.read(length, offset);
            // Transfer opening failed
            if(null == in) {
                log.warn(String.format("Failure opening input stream for file %s", file));
                throw new AccessDeniedException(String.format("Failure opening stream for file %s", file));
            }
            return in;
        }
        catch(InvalidOffsetException e) {
            // Offset beyond end of file
            log.warn(String.format("Return null read stream for file %s with invalid read offset %d", file, offset));
            return new NullReadStrategy(length - offset).read(bufferlength, offset);
        }
    }

    @Override
    public int write(final Path file, final byte[] chunk, final int length, long offset) throws BackgroundException {
        // Only the first length bytes of chunk are written, because the caller's array may be
        // larger than the data; the method returns length when the write succeeds.
        final OutputStream out = this.write(file, Long.valueOf(length), offset);
        return this.execute(new Worker<Integer>() {
            @Override
            public Integer run(Session<?> session) throws BackgroundException {
                try {
                    IOUtils.write(chunk.length > length ? Arrays.copyOf(chunk, length) : chunk, out);
                    return length;
                }
                catch(IOException e) {
                    throw new FilesystemIOExceptionMappingService().map(e);
                }
            }
        });
    }

    public OutputStream write(final Path file, final Long length, final Long offset) throws BackgroundException {
        // A writer is opened on first write, sized to the current content: an open buffer's
        // length, or otherwise the remote size with -1 taken as 0. Example: a closed buffer and a
        // 500-byte remote file open with write and 500; a new empty file opens with write_truncate
        // and 0.
        if(!this.contains(file, Mode.write)) {
            final MarkerBuffer buffer = buffers.get(file);
            final long allocation;
            if(buffer.getState() == MarkerBuffer.State.closed) {
                final PathAttributes attr = getattr(file);
                allocation = -1L != attr.getSize() ? attr.getSize() : 0L;
            }
            else {
                allocation = buffer.length();
            }
            if(log.isDebugEnabled()) {
                log.debug(String.format("Open file with remote file %s size %d", file, allocation));
            }
            this.open(file, allocation == 0L ? Mode.write_truncate : Mode.write, allocation, Application.notfound);
        }
        final WriteStrategy writer = writers.get(new FilesystemCacheReference(file));
        if(log.isDebugEnabled()) {
            log.debug(String.format("Return writer %s for file %s", writer, file));
        }
        // A null stream from the writer means opening failed and is reported as access denied.
        final StatusOutputStream out = writer.write(length, offset);
        // Transfer opening failed
        if(null == out) {
            log.warn(String.format("Failure opening output stream for file %s", file));
            throw new AccessDeniedException(String.format("Failure opening stream for file %s", file));
        }
        return out;
    }

    /**
     * Obtain lock for file unless we already hold one
     *
     * @param file File to lock
     * @return Lock id or null if no lock was obtained
     */
    @Override
    public Object lock(final Path file) throws BackgroundException {
        // An id already recorded for the file is returned without contacting the server; getLock
        // returns null whenever locking is disabled, so in that case every call runs the lock
        // worker.
        final String existingLockId = this.getLock(file);
        if(existingLockId != null) {
            // Reuse existing lock
            log.warn(String.format("File %s is already locked with id %s", file, existingLockId));
            return existingLockId;
        }
        try {
            // A null id from the worker means no lock was obtained, and nothing is recorded.
            final String lockId = this.execute(new FilesystemLockWorker(lockpatterns, this, owners, file));
            if(lockId == null) {
                return null;
            }
            if(log.isInfoEnabled()) {
                log.info(String.format("Lock file %s with id %s", file, lockId));
            }
            // putIfAbsent keeps the first id if another thread recorded one in the meantime, while
            // this call still returns its own id.
            locks.putIfAbsent(new FilesystemCacheReference(file), lockId);
            return lockId;
        }
        catch(LockedException e) {
            log.warn(String.format("File %s is locked on server", file));
            throw e;
        }
        catch(BackgroundException e) {
            // Ignore other failures obtaining lock
            log.warn(String.format("Ignore failure %s trying to obtain lock for %s", e, file));
            return null;
        }
    }

    /**
     * Unlock file to make it editable again
     *
     * @param file Locked file
     */
    @Override
    public void unlock(final Path file) throws BackgroundException {
        // Files without a recorded lock only log, so close can call unlock unconditionally.
        if(!locks.containsKey(new FilesystemCacheReference(file))) {
            // Called to unlock files we do not know the id.
            log.warn(String.format("Unable to find a lock for file %s", file));
        }
        else {
            final String lockId = locks.get(new FilesystemCacheReference(file));
            if(log.isInfoEnabled()) {
                log.info(String.format("Unlock file %s with id %s", file, lockId));
            }
            // The entry is removed only when the unlock worker returns non-null; otherwise it
            // stays in locks and unmount tries it again.
            if(this.execute(new FilesystemUnlockWorker(lockpatterns, this, owners, file, lockId)) != null) {
                locks.remove(new FilesystemCacheReference(file));
            }
        }
    }

    @Override
    public String getLock(final Path file) {
        // With locking disabled, null is returned even if locks still has entries.
        if(!preferences.getBoolean("fs.lock.enable")) {
            return null;
        }
        return locks.getOrDefault(new FilesystemCacheReference(file), null);
    }

    /**
     * Returns the live map, so changes made by the caller affect this filesystem.
     */
    public Map<FilesystemCacheReference, WriteStrategy> writers() {
        return writers;
    }

    /**
     * Returns the live map, under the same rule as writers.
     */
    public Map<FilesystemCacheReference, ReadStrategy> readers() {
        return readers;
    }

    /**
     * Returns the live buffer set.
     */
    public FilesystemBuffers buffers() {
        return buffers;
    }

    /**
     * Run worker on the blocking executor with this session pool and wait for the result.
     *
     * @param worker Action to perform
     * @return Return value from worker
     * @throws BackgroundException Exception thrown by worker
     */
    public <T> T execute(final Worker<T> worker) throws BackgroundException {
        return this.await(this.execute(worker, this.blocking(), this));
    }

    /**
     * Run worker on the blocking executor with the given session pool and wait for the result.
     *
     * @param worker Action to perform
     * @param pool   Session pool
     * @return Return value from worker
     * @throws BackgroundException Exception thrown by worker
     */
    public <T> T execute(final Worker<T> worker, FilesystemSessionPool pool) throws BackgroundException {
        return this.await(this.execute(worker, this.blocking(), pool));
    }

    /**
     * Run worker on the given executor with this session pool. Does not wait for the completion
     * of the operation.
     *
     * @param worker Action to perform
     * @return Future for the result of the worker
     * @throws BackgroundException Exception thrown by worker
     */
    public <T> Future<T> execute(final Worker<T> worker, WorkerExecutor workerExecutor) throws BackgroundException {
        return execute(worker, workerExecutor, this);
    }

    /**
     * Run worker on the given executor with the given session pool. Does not wait for the completion
     * of the operation.
     *
     * @param worker Action to perform
     * @param pool   Session pool
     * @return Future for the result of the worker
     * @throws BackgroundException Exception thrown by worker
     */
    public <T> Future<T> execute(final Worker<T> worker, WorkerExecutor workerExecutor, FilesystemSessionPool pool) throws BackgroundException {
        // Submits the worker and returns its future immediately; the other execute overloads add
        // await to this step.
        return workerExecutor.run(worker, pool);
    }

    /**
     * Blocks until the worker finishes. A BackgroundException thrown by the worker is rethrown
     * unchanged; any other cause, and interruption, is wrapped in a new BackgroundException.
     */
    public <T> T await(final Future<T> f) throws BackgroundException {
        try {
            return f.get();
        }
        catch(InterruptedException e) {
            log.error(String.format("Failure executing worker %s. %s", this, e.getMessage()));
            throw new BackgroundException(e);
        }
        catch(ExecutionException e) {
            log.error(String.format("Failure executing worker %s. %s", this, e.getMessage()));
            if(e.getCause() instanceof BackgroundException) {
                throw (BackgroundException) e.getCause();
            }
            throw new BackgroundException(e.getCause());
        }
    }

    public WorkerExecutor blocking() {
        return blockingWorkerExecutor;
    }

    public WorkerExecutor threaded() {
        return threadedWorkerExecutor;
    }

    @Override
    public boolean equals(final Object o) {
        // Two instances mounting equal hosts compare equal, whatever their state.
        if(this == o) {
            return true;
        }
        if(!(o instanceof SessionFilesystem)) {
            return false;
        }
        final SessionFilesystem that = (SessionFilesystem) o;
        return Objects.equals(bookmark, that.bookmark);
    }

    @Override
    public int hashCode() {
        // Hashes only the bookmark, matching equals.
        return Objects.hash(bookmark);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Logs when the garbage collector finalizes an instance.
            log.warn(String.format("Finalize file system callback %s", this));
        }
        finally {
            super.finalize();
        }
    }

    @Override
    public String toString() {
        // Shows only bookmark and controller.
        final StringBuilder sb = new StringBuilder("SessionFilesystem{");
        sb.append("bookmark=").append(bookmark);
        sb.append(", controller=").append(controller);
        sb.append('}');
        return sb.toString();
    }
}
