/*
 * Reconciles a remote directory listing with the entries cached locally for that directory. reset
 * fills current from the cache. visit then classifies each remote entry by its sync status and
 * updates the cache through callbacks, recording each outcome in changeset. cleanup deletes cached
 * entries missing from the remote listing and applies changeset to current. It then hands current
 * to proxy as the listing and marks the directory as indexed. On a failed listing, cleanup instead
 * trashes the directory if it is not found, or stores the error when it is diagnosed as an
 * application failure. Paging, waiting and search go straight to proxy. Because visit and cleanup
 * compare against current, which only reset fills, an unreset listener treats every local-state
 * entry as unknown and deletes nothing.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.IndexedListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.IndexerCallback;
import ch.iterate.mountainduck.service.ReloadService.Change;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.metadata.DefaultExceptionSerializer;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.option.SyncOption;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncListProgressListener extends IndexedListProgressListener implements FilesystemListProgressListener {
    private static final Logger log = LogManager.getLogger(SyncListProgressListener.class.getName());

    private final Host bookmark;
    private final MetadataService<Path> metadata;
    private final FilesystemListProgressListener proxy;
    private final QueueReadSubmitter read;
    private final IndexerCallback index;
    private final CacheCallbacks callbacks;
    private final MetadataConflictResolutionStrategy conflict;
    private final WorkdirRetrieval workdir;
    /**
     * Computed once for the listed directory, not per entry. It decides whether new and
     * placeholder entries are also read or indexed right away.
     */
    private final boolean keepOffline;
    private final DirectoryIndexer.Action action;
    private final FileStatusService status;
    private final Path directory;
    /**
     * Outcome per path from visit and cleanup. A later put for the same path overwrites the
     * earlier value, and cleanup applies the final values to current.
     */
    private final Map<Path, Change> changeset = new HashMap<>();
    /**
     * References to this directory's cached entries, built with the protocol's case sensitivity.
     * cleanup changes this set into the listing passed to proxy.
     */
    private final AttributedList<FilesystemCacheReference> current = new AttributedList<>();
    /**
     * Construction time, passed to callbacks.delete whenever entries are removed from the cache.
     */
    private final long start;
    /**
     * Read from the host preference fs.symlink.enable; when false, every symlink is shown with its
     * target's type and attributes.
     */
    private final boolean symlinks;

    public SyncListProgressListener(final Host bookmark,
                                    final Path directory,
                                    final SyncOption keepoffline,
                                    final MetadataService<Path> metadata,
                                    final FilesystemListProgressListener proxy,
                                    final QueueReadSubmitter read,
                                    final IndexerCallback index,
                                    final CacheCallbacks callbacks,
                                    final WorkdirRetrieval workdir,
                                    final DirectoryIndexer.Action action,
                                    final FileStatusService status,
                                    final ComparisonService compare) {
        this.bookmark = bookmark;
        this.directory = directory;
        this.metadata = metadata;
        this.proxy = proxy;
        this.read = read;
        this.index = index;
        this.callbacks = callbacks;
        this.workdir = workdir;
        this.action = action;
        this.status = status;
        keepOffline = keepoffline.include(directory);
        start = System.currentTimeMillis();
        conflict = new MetadataConflictResolutionStrategy(compare, metadata);
        symlinks = HostPreferencesFactory.get(bookmark).getBoolean("fs.symlink.enable");
    }

    @Override
    public void message(final String message) {
        proxy.message(message);
    }

    @Override
    public void visit(final AttributedList<Path> list, final int position, final Path file) throws ConnectionCanceledException {
        if(file.isSymbolicLink()) {
            // A link is left as it is only when symlinks are enabled and its target lies under the
            // current workdir. In every other case the link takes on the target's type and
            // attributes, so it appears as the target itself.
            if(symlinks && new FilesystemCacheReference(file.getSymlinkTarget()).isChild(workdir.getWorkdir())) {
                // Ignore target
            }
            else {
                // Show the type and attributes of the target for the symbolic link
                log.debug("Set target attributes {} of {} for symlink {}", file.getSymlinkTarget().attributes(), file.getSymlinkTarget(), file);
                file.setType(file.getSymlinkTarget().getType());
                file.setAttributes(new DefaultPathAttributes(file.getSymlinkTarget().attributes()));
            }
        }
        try {
            FileStatusService.SyncState state = status.getStatus(file).getState();
            // A status of local counts only if the entry is also in current. Otherwise it is
            // downgraded to unknown and handled as new. For example, a local-state file that reset
            // did not load from the cache gets a placeholder below.
            switch(state) {
                case local:
                    state = current.contains(new FilesystemCacheReference(file, bookmark.getProtocol().getCaseSensitivity())) ? FileStatusService.SyncState.local : FileStatusService.SyncState.unknown;
                    break;
            }
            switch(state) {
                case local:
                    // Local state confirmed by current: nothing is written for this entry.
                    log.warn("Ignore file {} found in cache with missing metadata", file);
                    break;
                case synced:
                    // File previously known
                    if(file.isFile()) {
                        // Found file in local cache
                        switch(conflict.resolve(AbstractPath.Type.file, file, file.attributes())) {
                            // An unresolved conflict falls through and is handled like local,
                            // remote or notequal.
                            case unknown:
                                log.warn("Unknown conflict resolution for {}", file);
                                // Fall through
                            case local:
                            case remote:
                            case notequal:
                                // When read.read takes the file, attribute updates are left to
                                // that read. When it returns false, the file is only marked
                                // changed so the conflict is settled later.
                                if(read.read(callbacks.find(file), file)) {
                                    log.debug("Defer setting attributes for {} in cache with pending local changes", file);
                                }
                                else {
                                    log.warn("Defer conflict resolution for {}", file);
                                    changeset.put(file, Change.changed);
                                }
                                break;
                            case equal:
                                // Equal versions: attributes are written with the false flag, and
                                // the file enters changeset only when setattr reports true.
                                if(callbacks.setattr(file, file.attributes(), false)) {
                                    log.debug("Add {} to changeset", file);
                                    changeset.put(file, Change.changed);
                                }
                                break;
                        }
                    }
                    else {
                        // Found directory in local cache
                        switch(conflict.resolve(AbstractPath.Type.directory, file, file.attributes())) {
                            case local:
                            case equal:
                                // Read from cache
                                if(keepOffline && action == DirectoryIndexer.Action.user) {
                                    index.index(file, read, callbacks);
                                }
                                else {
                                    // Skip indexing not included in off-line sync
                                    log.warn("Skip indexing directory {}", file);
                                }
                                if(file.isFile()) {
                                    callbacks.setattr(file, file.attributes(), false);
                                }
                                break;
                            case unknown:
                                log.warn("Unknown conflict resolution for {}", file);
                                // For an unknown result, a plain list action stops here without
                                // indexing. Any other action falls through to the remote/notequal
                                // handling.
                                if(action == DirectoryIndexer.Action.list) {
                                    log.debug("Skip submitting directory {} to indexer {} with action {}", file, index, action);
                                    break;
                                }
                                // Fall through
                            case remote:
                            case notequal:
                                // Reconcile changes in cache if conflict
                                if(index.index(file, read, callbacks)) {
                                    // Remote wins
                                    log.debug("Update directory {} in cache with latest version from remote", file);
                                    // Persist latest remote path
                                    callbacks.setattr(file, file.attributes(), true);
                                }
                                break;
                        }
                    }
                    break;
                case unknown:
                    // File not previously known for this node. Add metadata
                    if(StringUtils.isNotBlank(file.attributes().getFileId())) {
                        // When the new entry has a non-blank file id, the first cached entry with
                        // the same id is taken as its old name. The entry is then handled as a
                        // rename instead of an addition.
                        Optional<FilesystemCacheReference> existing = current.toStream()
                                .filter(reference ->
                                        StringUtils.equals(reference.getFile().attributes().getFileId(), file.attributes().getFileId())
                                ).findFirst();
                        if(existing.isPresent()) {
                            Path source = existing.get().getFile();
                            log.debug("Rename {} to {} ", source, file);
                            // A successful rename records the target as added and the source as
                            // renamed. cleanup then skips deleting the source and drops it from
                            // current.
                            if(callbacks.rename(source, file)) {
                                changeset.put(file, Change.added);
                                changeset.put(source, Change.renamed);
                            }
                            // The case ends here even if the rename fails, so a matched id never
                            // falls through to placeholder creation.
                            break;
                        }
                    }
                    // Entries that cannot be matched by id get a placeholder; only a successful
                    // placeholder adds the entry to changeset and, later, to current.
                    if(callbacks.placeholder(file, file.attributes())) {
                        log.debug("Add {} as placeholder to changeset", file);
                        changeset.put(file, Change.added);
                    }
                    else {
                        log.warn("Skip adding placeholder for {}", file);
                    }
                    // With off-line sync, files are read and directories are indexed whether or
                    // not the placeholder was created.
                    if(keepOffline) {
                        if(file.isFile()) {
                            read.read(callbacks.find(file), file);
                        }
                        else {
                            index.index(file, read, callbacks);
                        }
                    }
                    break;
                case placeholder:
                    // The true flag is used here. Only files, not directories, are recorded as
                    // changed when setattr succeeds.
                    if(callbacks.setattr(file, file.attributes(), true)) {
                        if(file.isFile()) {
                            log.debug("Add {} to changeset", file);
                            changeset.put(file, Change.changed);
                        }
                    }
                    if(keepOffline) {
                        if(file.isFile()) {
                            read.read(callbacks.find(file), file);
                        }
                        else {
                            index.index(file, read, callbacks);
                        }
                    }
                    break;
                // Any other state leaves the entry untouched.
                default:
                    break;
            }
        }
        catch(BackgroundException e) {
            // Failures are logged per entry and swallowed, so the remaining entries of the listing
            // are still visited.
            log.warn("Failure {} handling {}", e, file);
        }
    }

    @Override
    public void cleanup(final Path directory, final AttributedList<Path> remote, final Optional<BackgroundException> failure) {
        // After a failed listing no reconciliation happens and current is left unchanged. proxy
        // still receives cleanup with the original failure.
        if(failure.isPresent()) {
            final BackgroundException exception = failure.get();
            log.warn("Skip sync with remote listing after failure {}", exception.toString());
            // The directory itself no longer exists remotely, so it is removed from the cache
            // using the construction time.
            if(exception instanceof NotfoundException) {
                log.warn("Missing directory {} on server. {}", directory, failure);
                try {
                    // Move deleted directory to trash
                    callbacks.delete(start, directory);
                }
                catch(BackgroundException e) {
                    log.error("Failure {} trashing {} in cache", e, directory);
                }
            }
            else {
                // Only failures diagnosed as application errors are persisted. Other failures are
                // just logged before the proxy is told.
                switch(new DefaultFailureDiagnostics().determine(exception)) {
                    case application:
                        try {
                            // Writing marker serializing the original operation and failure
                            SerializableOperation operation = new SerializableOperation(Operation.list,
                                    callbacks.find(directory), directory);

                            // The error is stored both as a metadata marker and as the directory's
                            // error status. reset deletes this marker again on the next listing.
                            metadata.write(directory, MetadataStorage.Key.error, new DefaultExceptionSerializer().serialize(operation, exception));

                            status.reset(directory, new FileStatusService.Status(FileStatusService.SyncState.error, new SerializableOperationException(new SerializableOperation(Operation.list,
                                    callbacks.find(directory), directory), exception)));
                        }
                        catch(BackgroundException e) {
                            log.error("Failure {} finding directory {} in cache", e, directory);
                        }
                        break;
                }
            }
            proxy.cleanup(directory, remote, failure);
        }
        else {
            try {
                log.debug("Sync directory {} with local cache previously indexed", directory);

                // Remote entries are wrapped with the same case sensitivity as current, so set
                // membership is checked the same way on both sides.
                Set<FilesystemCacheReference> list = remote.toList().stream().map(f -> new FilesystemCacheReference(f, bookmark.getProtocol().getCaseSensitivity())).collect(Collectors.toCollection(HashSet::new));

                for(FilesystemCacheReference item : current) {
                    Path next = item.getFile();
                    if(!list.contains(item)) {
                        log.debug("Delete cached file {}", next);
                        // Sources of renames found in visit are not deleted, because their content
                        // now lives under the new name.
                        if(Change.renamed == changeset.get(next)) {
                            // Filter deleted marker for file in cache with a known rename
                            continue;
                        }
                        switch(status.getStatus(next).getState()) {
                            // Entries with local-only state stay in the cache and in current even
                            // though the remote listing lacks them.
                            case local:
                                // Excluded local file from deletion
                                log.warn("Skip deleting file {} in cache with local only state", next);
                                break;
                            default:
                                // Delete cached files not found on remote
                                Set<Path> deleted = callbacks.delete(start, next);
                                for(Path file : deleted) {
                                    changeset.put(file, Change.deleted);
                                }
                                break;
                        }
                    }
                }
                // Status is reset to unknown only when something was added, changed, renamed or
                // deleted.
                if(!changeset.isEmpty()) {
                    // Only reset status if changeset has detected changes
                    log.debug("Reset status for {}", directory);
                    status.reset(directory, new FileStatusService.Status(FileStatusService.SyncState.unknown));
                }
                // Added entries join current, while deleted and renamed ones leave it; changed
                // entries are already present. For example, a rename of a.txt to b.txt found in
                // visit adds b.txt and removes a.txt.
                for(Map.Entry<Path, Change> change : changeset.entrySet()) {
                    // Apply changes to listing
                    switch(change.getValue()) {
                        case added:
                            current.add(new FilesystemCacheReference(change.getKey(), bookmark.getProtocol().getCaseSensitivity()));
                            break;
                        case deleted:
                        case renamed:
                            current.remove(new FilesystemCacheReference(change.getKey(), bookmark.getProtocol().getCaseSensitivity()));
                            break;
                    }
                }
                // The listing handed on is current, not the remote list. It therefore still shows
                // kept local-only entries, while new remote entries appear only if visit recorded
                // them as added.
                proxy.chunk(directory, new AttributedList<>(
                        current.toStream().map(r -> r.getFile()).collect(Collectors.toList())
                ));
                // Directory listing was successful. Mark as cached.
                metadata.write(directory, MetadataStorage.Key.indexed, MetadataStorage.Key.indexed.toDictionary());
                // Persist changes
                callbacks.setattr(directory, directory.attributes(), false);

                // The placeholder marker is dropped only after the directory is marked indexed and
                // its attributes are persisted.
                metadata.delete(directory, MetadataStorage.Key.placeholder);
                proxy.cleanup(directory, remote, failure);
            }
            catch(BackgroundException e) {
                log.warn("Failure listing directory {} in cache", directory);
                // A cache failure during reconciliation is reported to proxy as the listing's
                // failure, even though the remote listing itself succeeded.
                proxy.cleanup(directory, remote, Optional.of(e));
            }
        }
    }

    /**
     * Returns the map itself, not a copy, so later visits and cleanups show through to the caller.
     */
    public Map<Path, Change> getChangeset() {
        return changeset;
    }

    @Override
    public boolean hasNext() {
        return proxy.hasNext();
    }

    @Override
    public Path next() throws BackgroundException {
        return proxy.next();
    }

    @Override
    public void await() throws BackgroundException {
        proxy.await();
    }

    @Override
    public Path search(final Path directory, final String filename, final Comparator<String> comparator) throws BackgroundException {
        return proxy.search(directory, filename, comparator);
    }

    @Override
    public SyncListProgressListener reset() throws BackgroundException {
        // The old error marker and status are cleared, and proxy is reset, before current is
        // reloaded from the cache entries for this directory.
        current.clear();
        metadata.delete(directory, MetadataStorage.Key.error);
        status.reset(directory, new FileStatusService.Status(FileStatusService.SyncState.unknown));
        proxy.reset();
        for(TransferItem list : callbacks.list(directory)) {
            current.add(new FilesystemCacheReference(list.remote, bookmark.getProtocol().getCaseSensitivity()));
        }
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SyncListProgressListener{");
        sb.append("directory=").append(directory);
        sb.append(", callbacks=").append(callbacks);
        sb.append(", read=").append(read);
        sb.append(", proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
