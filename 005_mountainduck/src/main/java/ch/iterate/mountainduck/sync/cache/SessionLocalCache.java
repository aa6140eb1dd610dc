/*
 * Keeps a local copy of a mounted remote folder, running each file operation against the local
 * disk through a Cyberduck local-filesystem session while the inherited metadata cache tracks
 * parent listings. `open` must connect that session before anything else, and `close` disconnects
 * it. Each create, rename or delete first updates the parent cache through the superclass or by
 * evicting the entry from `loader`, then changes the disk, then updates the inode mapping in
 * `fileid`. The metadata service records a type marker for each created entry and a placeholder
 * marker for entries that stand in for remote content. Reads, writes and quota all work on that
 * same disk.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Credentials;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.DisabledConnectionCallback;
import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.PathCache;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Quota;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.features.Write;
import ch.cyberduck.core.io.IOResumeException;
import ch.cyberduck.core.io.StatusOutputStream;
import ch.cyberduck.core.local.DefaultLocalTouchFeature;
import ch.cyberduck.core.local.LocalTrashFactory;
import ch.cyberduck.core.local.features.Trash;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.nio.LocalSession;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.proxy.DisabledProxyFinder;
import ch.cyberduck.core.threading.CancelCallback;
import ch.cyberduck.core.threading.DisabledAlertCallback;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.worker.CreateDirectoryWorker;
import ch.cyberduck.core.worker.CreateSymlinkWorker;
import ch.cyberduck.core.worker.DeleteWorker;
import ch.cyberduck.core.worker.ListWorker;
import ch.cyberduck.core.worker.MoveWorker;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.exception.DirectoryNotEmptyException;
import ch.iterate.mountainduck.exception.FilesystemIOExceptionMappingService;
import ch.iterate.mountainduck.fs.DequeFilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemFilterListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.threading.BlockingWorkerExecutor;
import ch.iterate.mountainduck.threading.WorkerExecutor;

import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply the inode type; this class adds only the disk-side behaviour on top of the
 * metadata cache.
 */
public abstract class SessionLocalCache<Inode> extends MetadataLocalCache<Inode> {
    private static final Logger log = LogManager.getLogger(SessionLocalCache.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    /**
     * OS trash for local files, used by `trash` only when the `fs.sync.cache.trash` preference is
     * set.
     */
    private final Trash trash
            = LocalTrashFactory.get();
    /**
     * Background node refresh actions
     */
    protected final WorkerExecutor executor;
    /**
     * Backend for node operations
     */
    protected final LocalSession session;

    private final Host bookmark;
    /**
     * Case rule taken from the remote protocol and passed into every `FilesystemCacheReference`,
     * so cache lookups match names the way the remote server does.
     */
    private final Protocol.Case sensitivity;
    private final FileidMapper<Inode> fileid;
    private final MetadataService<Local> metadata;

    public SessionLocalCache(final Controller controller, final Host bookmark, Local directory, FileidMapper<Inode> fileid, MetadataService<Local> metadata) {
        super(bookmark, directory, metadata, fileid);
        this.bookmark = bookmark;
        this.sensitivity = bookmark.getProtocol().getCaseSensitivity();
        this.fileid = fileid;
        this.metadata = metadata;
        // The local session logs in as the current OS user taken from the `user.name` system
        // property.
        this.session = new LocalSession(new Host(new LocalProtocol()).setCredentials(new Credentials(System.getProperty("user.name"))));
        // Every worker run by `list` and `search` goes through this blocking executor, so those
        // calls return only after the listing has finished.
        this.executor = new BlockingWorkerExecutor(controller, session.getHost(), new DisabledAlertCallback());
    }

    @Override
    public LocalCache<Inode> open(final Path workdir, final Local localRoot) throws BackgroundException {
        // The session must be connected before the superclass opens the cache, since later
        // operations run their workers on it.
        session.open(new DisabledProxyFinder(), HostKeyCallback.noop, LoginCallback.noop, CancelCallback.noop);
        return super.open(workdir, localRoot);
    }

    @Override
    public void close() throws BackgroundException {
        log.warn("Closing cache {}", this);
        // Only the local session is disconnected; the superclass `close` is not called.
        session.close();
    }

    @Override
    public State getState() {
        // The cache reports open only when the superclass is open and the local session is still
        // connected; any other combination counts as closed.
        switch(super.getState()) {
            case open:
                return session.isConnected() ? State.open : State.closed;
        }
        return State.closed;
    }

    @Override
    public Path find(final Path directory, final String filename, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        // A filename equal to the path delimiter refers to the directory itself, so it is returned
        // without a lookup.
        if(StringUtils.equals(String.valueOf(Path.DELIMITER), filename)) {
            return directory;
        }
        // The lookup key is always built as a file type; a missing entry on disk becomes a
        // `NotfoundException` named after the filename.
        final Local file = loader.get(new FilesystemCacheReference(new Path(directory, filename, EnumSet.of(Path.Type.file)), sensitivity));
        if(!file.exists()) {
            throw new NotfoundException(filename);
        }
        return toRemote(file);
    }

    private Path toRemote(final Local file) throws NotfoundException {
        // Swaps the platform delimiter for the remote one, so a Windows path with backslashes
        // becomes a slash-separated remote path.
        final String absolute = StringUtils.replace(file.getAbsolute(), String.valueOf(file.getDelimiter()), String.valueOf(Path.DELIMITER));
        final Path path = new Path(absolute, type(file), getattr(file));
        if(path.isSymbolicLink()) {
            // Symlink targets are converted by recursion; a target that cannot be resolved is only
            // logged, and the link is returned without a target.
            try {
                path.setSymlinkTarget(toRemote(file.getSymlinkTarget()));
            }
            catch(NotfoundException e) {
                log.warn("Failure resolving symbolic link target for {}", file);
            }
        }
        return toRemote(path);
    }

    @Override
    public Map<Path, Path> rename(final Path file, final Path renamed) throws BackgroundException {
        log.debug("Rename file {} to {}", file, renamed);
        // Read previous metadata
        final NSDictionary metadata = this.metadata.read(toLocal(renamed), MetadataStorage.Key.metadata);
        // Update parent cache
        super.rename(file, renamed);

        // The parent cache is updated before the entry is moved on disk; the worker returns the
        // pairs of moved paths, which may include more than the single pair requested.
        final Map<Path, Path> result = new MoveWorker(Collections.singletonMap(toInternal(file), toInternal(renamed)),
                new SessionPool.SingleSessionPool(session), PathCache.<Session<?>>empty(), new DisabledProgressListener(), new DisabledConnectionCallback()).run(session);

        // Update backend reference
        for(Map.Entry<Path, Path> rename : result.entrySet()) {
            // Each moved pair is converted back to remote form, so the inode keeps following the
            // entry under its new path.
            fileid.swap(toRemote(rename.getKey()), toRemote(rename.getValue()));
        }
        // Restore previous metadata
        if(metadata != null) {
            log.warn("Apply previous metadata {} of {} to {}", metadata, renamed, file);
            this.metadata.write(toLocal(renamed), MetadataStorage.Key.metadata, metadata);
        }
        return result;
    }

    @Override
    public Set<Path> delete(final Path file, final boolean recursive) throws BackgroundException {
        log.debug("Delete file {}", file);
        final Set<Path> result;
        final Path internal = toInternal(file);
        // Check if empty directory in remote cache
        if(!recursive && file.isDirectory() && !file.isSymbolicLink()) {
            AttributedList<Path> list = session.getFeature(ListService.class).list(internal, new DisabledListProgressListener());
            if(!list.isEmpty()) {
                throw new DirectoryNotEmptyException(file.getAbsolute());
            }
        }
        // Update parent cache
        result = super.delete(file, recursive);
        // Delete in backend
        new DeleteWorker(LoginCallback.noop, Collections.singletonList(internal), new DisabledProgressListener()).run(session);
        return result;
    }

    @Override
    public Set<Path> trash(final Path file) throws BackgroundException {
        log.debug("Trash file {}", file);
        final Set<Path> result;
        // Update parent cache
        result = super.trash(file);
        // The preference chooses between moving the local copy to the OS trash and deleting it
        // outright; either way a failure is only logged and `result` is still returned.
        if(preferences.getBoolean("fs.sync.cache.trash")) {
            // Trash locally
            try {
                trash.trash(toLocal(file));
            }
            catch(AccessDeniedException e) {
                log.warn("Failure {} trashing {} in cache ", e, file);
            }
        }
        else {
            // Delete in backend
            try {
                new DeleteWorker(LoginCallback.noop, Collections.singletonList(toInternal(file)), new DisabledProgressListener()).run(session);
            }
            catch(BackgroundException e) {
                log.warn("Failure {} deleting {} in cache", e, file);
            }
        }
        return result;
    }

    @Override
    public void placeholder(final Path file, final PathAttributes attributes) throws BackgroundException {
        log.debug("Add placeholder for file {}", file);
        // The symlink branch writes no placeholder marker; directories and files get an empty
        // dictionary under the placeholder key.
        if(file.isSymbolicLink()) {
            // Create in backend
            this.symlink(file, file.getSymlinkTarget());
        }
        else {
            // Create in backend
            if(file.isDirectory()) {
                this.mkdir(file);
            }
            else {
                this.touch(file);
            }
            metadata.write(toLocal(file), MetadataStorage.Key.placeholder, new NSDictionary());
        }
        // Apply attributes
        this.setattr(file, attributes, true);
    }

    @Override
    public Inode mkdir(final Path directory) throws BackgroundException {
        // Update parent cache
        loader.remove(new FilesystemCacheReference(directory, sensitivity));
        return fileid.getOrCreate(toRemote(this._mkdir(directory)));
    }

    protected Path _mkdir(final Path directory) throws BackgroundException {
        // Create in backend
        final Path mkdir = new CreateDirectoryWorker(toInternal(directory), null).run(session);
        // Records the directory type in metadata so the entry's kind is kept in the metadata store
        // alongside the disk entry.
        metadata.write(toLocal(directory), MetadataStorage.Key.type, MetadataStorage.Key.type.toDictionary(EnumSet.of(Path.Type.directory)));
        return mkdir;
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        // Update parent cache
        loader.remove(new FilesystemCacheReference(file, sensitivity));
        return fileid.getOrCreate(toRemote(this._touch(file)));
    }

    /**
     * Creates the file directly on disk and returns the given path unchanged rather than one read
     * back from disk.
     */
    protected Path _touch(final Path file) throws BackgroundException {
        // Touch locally
        new DefaultLocalTouchFeature().touch(toLocal(file));
        metadata.write(toLocal(file), MetadataStorage.Key.type, MetadataStorage.Key.type.toDictionary(EnumSet.of(Path.Type.file)));
        return file;
    }

    @Override
    public Inode symlink(final Path file, final Path target) throws BackgroundException {
        // Update parent cache
        loader.remove(new FilesystemCacheReference(file, sensitivity));
        return fileid.getOrCreate(toRemote(this._symlink(file, target)));
    }

    protected Path _symlink(final Path file, final Path target) throws BackgroundException {
        // Create in backend
        final Path symlink = new CreateSymlinkWorker(toInternal(file), toLocal(target).getAbsolute()).run(session);
        metadata.write(toLocal(file), MetadataStorage.Key.type, MetadataStorage.Key.type.toDictionary(EnumSet.of(Path.Type.file, Path.Type.symboliclink)));
        return symlink;
    }

    public Path search(final Path directory, final String filename) throws BackgroundException {
        // The deque listener collects the entries from the listing so that `search` can pick out
        // the requested name once the worker has finished.
        final DequeFilesystemListProgressListener listener = new DequeFilesystemListProgressListener(bookmark, new DisabledProgressListener());
        final Worker<AttributedList<Path>> worker = new ListWorker(PathCache.<Session<?>>empty(), toInternal(directory), listener);
        // Run in worker pool
        executor.run(worker, new SessionPool.SingleSessionPool(session));
        return toRemote(listener.search(toInternal(directory), filename));
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        // Entries pass the filter first and then go through `LocalCacheListProgressListener` to
        // the caller's listener; the caller's listener itself is returned.
        final Worker<AttributedList<Path>> worker = new ListWorker(PathCache.<Session<?>>empty(), toInternal(directory),
                new FilesystemFilterListProgressListener(new LocalCacheListProgressListener(this, listener), filter));
        // Run in worker pool
        executor.run(worker, new SessionPool.SingleSessionPool(session));
        return listener;
    }

    @Override
    public int read(final Path file, final byte buffer[], final long offset, final int length) throws BackgroundException {
        final Read read = session.getFeature(Read.class);
        // Length -1 leaves the size open; the existence flag comes from the local file.
        final TransferStatus status = new TransferStatus().setExists(toLocal(file).exists()).setLength(-1L);
        // Reads that start past 0 use a native offset when the read feature supports one for this
        // file; otherwise the stream is opened from the start and skipped forward below.
        if(offset > 0 && read.offset(file)) {
            status.setAppend(true).setOffset(offset);
        }
        try(final InputStream stream = read.read(toInternal(file), status, new DisabledConnectionCallback())) {
            if(offset > 0 && !status.isAppend()) {
                try {
                    long skipped = offset;
                    // Each successful skip is subtracted from the remainder; for offset 100, skips
                    // of 60 and then 40 leave 0, but 60 followed by a zero-byte skip leaves 40 and
                    // raises "Failed to skip 40 bytes of 100".
                    while(true) {
                        if(!(skipped > 0L)) break;
                        long skip = stream.skip(skipped);
                        if(!(skip > 0L)) break;
                        skipped -= skip;
                        if(skipped < offset) {
                            log.warn("Skipped {} bytes instead of {}", skip, offset);
                        }
                    }
                    if(skipped > 0L) {
                        throw new IOResumeException(String.format("Failed to skip %d bytes of %d", skipped, offset));
                    }
                }
                catch(IOException e) {
                    // The resume failure is an `IOException`, so it is mapped here just like a
                    // stream error.
                    throw new DefaultIOExceptionMappingService().map(e);
                }
            }
            // Fills the buffer from index 0 with up to `length` bytes, starting at the offset
            // position in the file.
            return FilesystemCallbacks.read(stream, buffer, 0, length);
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    @Override
    public int write(final Path file, final byte[] buffer, final int bytesToWrite, final long offset) throws BackgroundException {
        final Write write = session.getFeature(Write.class);
        final Local local = toLocal(file);
        // The status length is the size of this chunk, not of the whole file; any offset above 0
        // turns the write into an append at that position.
        final TransferStatus status = new TransferStatus().setExists(local.exists()).setLength(bytesToWrite);
        if(offset > 0) {
            status.setAppend(true).setOffset(offset);
        }
        try(final StatusOutputStream<?> stream = write.write(toInternal(file), status, new DisabledConnectionCallback())) {
            // Only the first `bytesToWrite` bytes of the buffer are written, and that count is
            // returned on success.
            IOUtils.write(Arrays.copyOf(buffer, bytesToWrite), stream);
            return bytesToWrite;
        }
        catch(IOException e) {
            // Write errors go through the filesystem exception mapper, unlike `read`, which uses
            // the default mapper.
            throw new FilesystemIOExceptionMappingService().map(e);
        }
    }

    @Override
    public Quota.Space quota(final Path workdir, final FilesystemCallbacks.Flags flags) {
        // Retrieve disk usage
        try {
            // Measures the disk volume that holds the cache directory; `workdir` and `flags` are
            // not used.
            final FileStore fileStore = Files.getFileStore(Paths.get(this.getDirectory().getAbsolute()));
            // Used space is total minus unallocated and available space is the unallocated amount,
            // so 500 GB total with 200 GB unallocated gives 300 GB used and 200 GB free.
            return new Quota.Space(fileStore.getTotalSpace() - fileStore.getUnallocatedSpace(), fileStore.getUnallocatedSpace());
        }
        catch(IOException e) {
            log.warn("Ignore failure {} reading disk quota", e.toString());
            // If the file store cannot be read, an unknown quota is returned instead of an error.
            return Quota.unknown;
        }
    }
}
