/*
 * Carries out queued sync operations against a remote session pool: it wraps core workers for
 * transfers, move, delete, create directory, timestamps, permissions, symlinks, lock and unlock,
 * and hands each one to the worker executor together with the pool. Read and write build one
 * download or upload transfer per batch, and its path filter and a per-call path cache keep the
 * metadata service and the cache callbacks in step and report finished items through the discard
 * callback. Rename, delete and the attribute operations override the worker's run method so that a
 * sync filter is prepared and completed around the remote call, metadata and cache are updated,
 * and a failure is rolled back or leaves a placeholder. Progress from every worker reaches the
 * shared queue listener through small listener adapters. Failures that are not network errors
 * become cancellation exceptions tagged with the affected file.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.NullFilter;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.PathCache;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConflictException;
import ch.cyberduck.core.exception.LockedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.AttributesFinder;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Lock;
import ch.cyberduck.core.features.Symlink;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamListener;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.notification.DisabledNotificationService;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.transfer.DisabledTransferPrompt;
import ch.cyberduck.core.transfer.DownloadTransfer;
import ch.cyberduck.core.transfer.Transfer;
import ch.cyberduck.core.transfer.TransferAction;
import ch.cyberduck.core.transfer.TransferItem;
import ch.cyberduck.core.transfer.TransferOptions;
import ch.cyberduck.core.transfer.TransferPathFilter;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.cyberduck.core.transfer.TransferPrompt;
import ch.cyberduck.core.transfer.TransferSpeedometer;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.transfer.UploadTransfer;
import ch.cyberduck.core.transfer.download.AbstractDownloadFilter;
import ch.cyberduck.core.transfer.download.DownloadFilterOptions;
import ch.cyberduck.core.transfer.upload.AbstractUploadFilter;
import ch.cyberduck.core.transfer.upload.UploadFilterOptions;
import ch.cyberduck.core.worker.BooleanRecursiveCallback;
import ch.cyberduck.core.worker.ConcurrentTransferWorker;
import ch.cyberduck.core.worker.CreateDirectoryWorker;
import ch.cyberduck.core.worker.CreateSymlinkWorker;
import ch.cyberduck.core.worker.DeleteWorker;
import ch.cyberduck.core.worker.MoveWorker;
import ch.cyberduck.core.worker.WritePermissionWorker;
import ch.cyberduck.core.worker.WriteTimestampWorker;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FilesystemCacheReference;
import ch.iterate.mountainduck.fs.FilesystemFilenameBlacklist;
import ch.iterate.mountainduck.fs.FilesystemLockWorker;
import ch.iterate.mountainduck.fs.FilesystemUnlockWorker;
import ch.iterate.mountainduck.fs.LockPatternService;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.queue.LockTransferItem;
import ch.iterate.mountainduck.sync.queue.MetadataLockQueueCallback;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueCoalescedCallback;
import ch.iterate.mountainduck.sync.queue.QueueDiscardCallback;
import ch.iterate.mountainduck.sync.queue.QueueErrorCallback;
import ch.iterate.mountainduck.sync.queue.QueueProgressCallback;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.queue.SyncOperationDirectoryConflictException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.queue.SyncQueueTransferErrorCallback;
import ch.iterate.mountainduck.sync.queue.filter.RateLimiterStreamListener;
import ch.iterate.mountainduck.sync.queue.filter.SyncQueueDeleteFilter;
import ch.iterate.mountainduck.sync.queue.filter.SyncQueueDownloadFilter;
import ch.iterate.mountainduck.sync.queue.filter.SyncQueueRenameFilter;
import ch.iterate.mountainduck.sync.queue.filter.SyncQueueUploadFilter;
import ch.iterate.mountainduck.threading.WorkerExecutor;

import com.dd.plist.NSDictionary;
import com.google.common.base.Throwables;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Run sync operations with a worker executor
 */
public abstract class ExecutorSyncOperations implements SyncOperations {
    private static final Logger log = LogManager.getLogger(ExecutorSyncOperations.class.getName());

    /**
     * Host-specific preferences, resolved once from the pool's host in the constructor. The thread
     * priorities, the trash flag and delete conflict detection are read from here, while the cache
     * size and the byte progress flag come from the global preferences.
     */
    private final PreferencesReader preferences;
    private final WorkerExecutor executor;
    private final Controller controller;
    /**
     * The session pool that runs every worker. It is also probed for the Lock feature when lock
     * ids are chosen, and its host seeds all filter options.
     */
    private final SessionPool remote;
    private final MetadataService<Path> metadata;
    private final CacheCallbacks callbacks;
    private final MountResolver mount;
    /**
     * The shared queue listener. It receives the transfer status and progress messages from all
     * the listener adapters below.
     */
    private final SyncQueue.Listener listener;

    public ExecutorSyncOperations(final WorkerExecutor executor, final Controller controller, final SessionPool fs,
                                  final MetadataService<Path> metadata,
                                  final CacheCallbacks callbacks,
                                  final MountResolver mount,
                                  final SyncQueue.Listener listener) {
        this.executor = executor;
        this.controller = controller;
        this.remote = fs;
        this.metadata = metadata;
        this.callbacks = callbacks;
        this.mount = mount;
        this.listener = listener;
        // Preferences are bound to the pool's host once, here, so every later lookup in this
        // instance uses that host's settings.
        this.preferences = HostPreferencesFactory.get(fs.getHost());
    }

    @Override
    public void shutdown() {
        // Only the executor is shut down; the session pool is not touched here.
        executor.shutdown();
    }

    @Override
    public void purge(final Local local, final Path file) throws BackgroundException {
        log.debug("Truncate file {} in cache", file);
        // The placeholder flag is written first, and only when the metadata write's future yields
        // true are metadata flushed and the cached copy truncated. If the write yields false, the
        // cached contents stay as they are.
        try {
            // Set placeholder flag in metadata
            if(metadata.write(file, MetadataStorage.Key.placeholder, new NSDictionary()).get()) {
                // Flush
                metadata.flush();
                // Truncate in cache
                callbacks.truncate(file);
            }
        }
        catch(InterruptedException e) {
            log.warn("Interrupt failure {}", e.toString());
            // The interrupt flag is restored before the exception is wrapped, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new BackgroundException(e);
        }
        catch(ExecutionException e) {
            log.warn("Unhandled failure {}", e.toString());
            // The cause of the failed metadata write is unwrapped. A BackgroundException is
            // rethrown unchanged, and any other cause is wrapped in a new BackgroundException.
            final Throwable t = e.getCause();
            Throwables.throwIfInstanceOf(t, BackgroundException.class);
            throw new BackgroundException(t);
        }
    }

    @Override
    public void read(final Local local, final Path file) throws BackgroundException {
        // The single-file form is not supported here; reads go through the batch method that takes
        // transfer items.
        throw new UnsupportedException();
    }

    @Override
    public void read(final List<TransferItem> items,
                     final QueueDiscardCallback discard,
                     final QueueProgressCallback progress,
                     final QueueErrorCallback error,
                     final StreamCancelation cancel) throws BackgroundException {
        log.debug("Read files {}", items);

        // A fresh cache is made for each call, sized from the global transfer.cache.size
        // preference. It is handed to both the transfer and its download filter, so both work on
        // the same cached listings.
        final Cache<Path> caching = new PathCache(PreferencesFactory.get().getInteger("transfer.cache.size"));
        final DownloadFilterOptions options = new DownloadFilterOptions(remote.getHost());
        // Turns on the download filter's timestamp option; the other options keep the host
        // defaults.
        options.timestamp = true;
        // An anonymous download transfer over exactly the given items. Normalization is skipped,
        // the action is fixed, and the filter reports each item to the discard callback.
        final Transfer transfer = new DownloadTransfer(remote.getHost(), items) {
            @Override
            public void normalize() {
                // Do not normalize
            }

            @Override
            public synchronized void reset() {
                super.reset();
                this.addSize(0L);
                this.addTransferred(0L);
            }

            @Override
            public TransferAction action(final Session<?> source, final Session<?> destination, final boolean resumeRequested, final boolean reloadRequested,
                                         final TransferPrompt prompt, final ListProgressListener listener) throws BackgroundException {
                // Returns the comparison action regardless of the resume and reload flags, so the
                // prompt passed in is never consulted here.
                return TransferAction.comparison;
            }

            @Override
            public AbstractDownloadFilter filter(final Session<?> source, final Session<?> destination, final TransferAction action,
                                                 final ProgressListener progressListener) {
                return new SyncQueueDownloadFilter(source, caching,
                    metadata, callbacks, callbacks, mount, options, cancel) {
                    @Override
                    public boolean accept(final Path file, final Local local, final TransferStatus parent, final ProgressListener progressListener) throws BackgroundException {
                        // An item the sync filter declines is reported as a discarded read, so the
                        // queue learns of it even though no transfer follows for it.
                        if(super.accept(file, local, parent, progressListener)) {
                            return true;
                        }
                        else {
                            discard.operationDiscarded(new SerializableOperation(Operation.read, local, file));
                            return false;
                        }
                    }

                    @Override
                    public void complete(final Path file, final Local local, final TransferStatus status, final ProgressListener progressListener) throws BackgroundException {
                        // The filter's own completion runs first, and the queue is notified only
                        // after it returns without throwing.
                        super.complete(file, local, status, progressListener);
                        // A finished segment of a segmented download is not yet the whole file, so
                        // no discard is sent until the whole item completes.
                        if(status.isSegment()) {
                            // Segment in progress
                            return;
                        }
                        // Only a complete status is reported, and the report carries the item's
                        // length. An incomplete status sends nothing from here.
                        if(status.isComplete()) {
                            discard.operationDiscarded(new SerializableOperation(Operation.read, local, file).withLength(status.getLength()));
                        }
                    }
                };
            }
        }.withCache(caching);
        // start and the stop in finally bracket the worker run, so the transfer is stopped even
        // when the worker throws.
        try {
            transfer.start();
            final TransferSpeedometer meter = new TransferSpeedometer(transfer);
            // Concurrent worker on the pool using the host's download thread priority, default
            // transfer options, no prompt and no notifications. Errors go to the queue error
            // callback tagged as read. The speedometer stream listener is wrapped in the rate
            // limiter listener. valueOf throws IllegalArgumentException if the priority preference
            // does not name an enum constant.
            executor.run(new ConcurrentTransferWorker(
                remote, SessionPool.DISCONNECTED, transfer, ThreadPool.Priority.valueOf(preferences.getProperty("queue.download.thread.priority")), new TransferOptions(), meter, new DisabledTransferPrompt(),
                new SyncQueueTransferErrorCallback(Operation.read, error),
                LoginCallbackFactory.get(controller),
                new TransferProgressListener(listener, transfer),
                new RateLimiterStreamListener(new TransferSpeedometerStreamListener(Operation.read, meter, listener, progress)),
                new DisabledNotificationService()) {
                @Override
                public String getActivity() {
                    // Activity text for the worker, formatted from the localized download string
                    // with the transfer's name.
                    return MessageFormat.format(LocaleFactory.localizedString("Downloading {0}"),
                        transfer.getName());
                }
            }, remote);
        }
        finally {
            transfer.stop();
        }
    }

    @Override
    public void write(final Local local, final Path file, final Application application) throws BackgroundException {
        // The single-file form is not supported here; writes go through the batch method that
        // takes transfer items.
        throw new UnsupportedException();
    }

    @Override
    public void write(final List<TransferItem> items,
                      final QueueDiscardCallback discard,
                      final QueueProgressCallback progress,
                      final QueueErrorCallback error,
                      final QueueCoalescedCallback coalesce,
                      final StreamCancelation cancel,
                      final Application application) throws BackgroundException {
        log.debug("Write files {}", items);

        final Cache<Path> caching = new PathCache(PreferencesFactory.get().getInteger("transfer.cache.size"));
        // Upload transfer whose local filter rejects any file whose name is in the temporary
        // blacklist. All other names are accepted.
        final Transfer transfer = new UploadTransfer(remote.getHost(), items, new Filter<Local>() {
            @Override
            public boolean accept(final Local file) {
                return !FilesystemFilenameBlacklist.temporary.contains(file.getName());
            }

            @Override
            public Pattern toPattern() {
                return null;
            }
        }) {
            @Override
            public void normalize() {
                // Do not normalize
            }

            @Override
            public synchronized void reset() {
                super.reset();
                this.addSize(0L);
                this.addTransferred(0L);
            }

            @Override
            public TransferAction action(final Session<?> source, final Session<?> destination, final boolean resumeRequested, final boolean reloadRequested,
                                         final TransferPrompt prompt, final ListProgressListener listener) throws BackgroundException {
                return TransferAction.comparison;
            }

            @Override
            public List<TransferItem> list(final Session<?> session, final Path remote, final Local local, final ListProgressListener listener) {
                // Returns no children for any item, so the transfer gets nothing beyond the items
                // it was built with.
                return Collections.emptyList();
            }

            @Override
            public AbstractUploadFilter filter(final Session<?> source, final Session<?> destination, final TransferAction action, final ProgressListener l) {
                // These upload options keep the host defaults, unlike rename and delete, which
                // switch off permission, ACL and timestamp handling.
                final UploadFilterOptions options = new UploadFilterOptions(remote.getHost());
                final SyncQueueUploadFilter filter = new SyncQueueUploadFilter(source, caching,
                    metadata, mount, callbacks, callbacks, action, options) {
                    @Override
                    public void complete(final Path file, final Local local, final TransferStatus status, final ProgressListener l) throws BackgroundException {
                        super.complete(file, local, status, l);
                        if(status.isComplete()) {
                            // The discarded write carries the remote path with the attributes from
                            // the upload response, plus the status length, so the queue records
                            // the server's version after the upload.
                            discard.operationDiscarded(new SerializableOperation(Operation.write, local, file.withAttributes(status.getResponse())).withLength(status.getLength()));
                        }
                    }
                };
                return filter;
            }
        }.withCache(caching);
        try {
            transfer.start();
            final TransferSpeedometer meter = new TransferSpeedometer(transfer);
            // Same worker setup as reading, but with the upload thread priority and errors tagged
            // as write.
            executor.run(new ConcurrentTransferWorker(
                remote, SessionPool.DISCONNECTED, transfer, ThreadPool.Priority.valueOf(preferences.getProperty("queue.upload.thread.priority")), new TransferOptions(), meter, new DisabledTransferPrompt(),
                new SyncQueueTransferErrorCallback(Operation.write, error),
                LoginCallbackFactory.get(controller),
                new TransferProgressListener(listener, transfer),
                new RateLimiterStreamListener(new TransferSpeedometerStreamListener(Operation.write, meter, listener, progress)),
                new DisabledNotificationService()) {
                @Override
                public String getActivity() {
                    return MessageFormat.format(LocaleFactory.localizedString("Uploading {0}"),
                        transfer.getName());
                }
            }, remote);
        }
        finally {
            transfer.stop();
        }
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        // The form taking a file status is not supported; renames go through the overload with a
        // discard callback.
        throw new UnsupportedException();
    }

    @Override
    public void rename(final Local local, final Local ltarget, final Path source, final Path target, final String lockId, final QueueDiscardCallback discard) throws BackgroundException {
        log.debug("Rename file {} to {}", source, target);

        // This cache is shared only with the rename filter; the move worker itself is given an
        // empty path cache.
        final Cache<Path> caching = new PathCache(PreferencesFactory.get().getInteger("transfer.cache.size"));
        // Moves exactly one source to one target. The run override wraps the move with the rename
        // filter: it prepares and applies the filter on the target before the move and completes
        // it for each moved entry afterwards.
        executor.run(new MoveWorker(Collections.singletonMap(source, target), remote, PathCache.empty(),
            new SyncOperationProgressListener(listener),
            LoginCallbackFactory.get(controller)) {
            @Override
            public Map<Path, Path> run(final Session<?> session) throws BackgroundException {
                try {
                    // Permission, ACL and timestamp handling are all switched off for the rename
                    // filter.
                    final UploadFilterOptions options = new UploadFilterOptions(remote.getHost()).withPermission(false).withAcl(false).withTimestamp(false);
                    final TransferPathFilter filter = new SyncQueueRenameFilter(session, caching, metadata, mount, callbacks, callbacks, options);
                    // The target is prepared on the assumption that it exists. If the prepared
                    // status still says it exists, apply may clear that flag, which is read below
                    // as the target having disappeared on the server.
                    final TransferStatus status = filter.prepare(target, ltarget, new TransferStatus().setExists(true), controller);
                    if(status.isExists()) {
                        filter.apply(target, ltarget, status, controller);
                        if(!status.isExists()) {
                            // Target file was removed on server. Remove from cache.
                            AttributedList<Path> list = caching.get(target.getParent());
                            // The cached parent listing is fetched from the local cache, and the
                            // entry matching the target's cache reference is removed from it.
                            list.remove(list.find(new FilesystemCacheReference(target)));
                        }
                    }
                    // The actual move; the result maps each source path to its renamed path.
                    final Map<Path, Path> result = super.run(session);
                    for(Map.Entry<Path, Path> entry : result.entrySet()) {
                        // Apply attributes of renamed file
                        filter.complete(entry.getValue(), ltarget, status.setResponse(entry.getValue().attributes()).setComplete(), controller);
                        // Reported with both local paths and both remote paths, so the queue can
                        // match the rename it issued.
                        discard.operationDiscarded(new SerializableOperation(Operation.rename, local, ltarget, entry.getKey(), entry.getValue()));
                    }
                    return result;
                }
                catch(SyncOperationCanceledException e) {
                    // Only rethrow
                    throw e;
                }
                catch(NotfoundException failure) {
                    // Not found is taken to mean the item is gone. The target is deleted through
                    // the callbacks and the original failure is rethrown.
                    log.warn("Rename of {} failed with error {}", source, failure);
                    //  Failure renaming file probably because it was deleted
                    callbacks.delete(target);
                    throw failure;
                }
                catch(BackgroundException failure) {
                    // Any other failure renames target back to source through the callbacks and
                    // then rethrows. A cancellation exception is caught earlier, so it never
                    // reaches this rollback.
                    log.warn("Rename of {} failed with error {}", source, failure);
                    // Rename failed in backend for some reason. Rollback this in cache.
                    callbacks.rename(target, source);
                    throw failure;
                }
            }

            @Override
            protected String getLockId(final Path file) {
                // When the pool has no Lock feature, no lock id is sent at all.
                if(null == remote.getFeature(Lock.class)) {
                    return null;
                }
                // The caller's lock id applies only to the source path. Every other file,
                // including the target, uses the id stored in metadata.
                if(file.equals(source) && lockId != null) {
                    return lockId;
                }
                return new MetadataLockQueueCallback(metadata).getLock(file);
            }
        }, remote);
    }

    @Override
    public void delete(final Local local, final Path target, final String lockId, final FileStatusService.Status status) throws BackgroundException {
        throw new UnsupportedException();
    }

    @Override
    public void delete(final List<LockTransferItem> items, final QueueDiscardCallback discard) throws BackgroundException {
        // Runs the delete in two passes. Lock owner files named in the blacklist go first and are
        // never trashed. The remaining items follow and are trashed only when browser.delete.trash
        // is set. A failure in the first pass stops the second from running.
        log.debug("Delete files {}", items);
        // Delete locks first
        delete(items.stream().filter(item -> FilesystemFilenameBlacklist.lockowner.contains(item.remote)).collect(Collectors.toList()),
            false, discard);
        // Delete
        delete(items.stream().filter(item -> !FilesystemFilenameBlacklist.lockowner.contains(item.remote)).collect(Collectors.toList()),
            preferences.getBoolean("browser.delete.trash"), discard);
    }

    private void delete(final List<LockTransferItem> items, final boolean trash, final QueueDiscardCallback discard) throws BackgroundException {
        // An empty pass returns without scheduling a worker.
        if(items.isEmpty()) {
            return;
        }
        // Delete worker over the remote paths of this pass. Its callback reports each deleted path
        // as a discarded delete, matched back to the first item with an equal remote path; a path
        // with no matching item is not reported.
        executor.run(new DeleteWorker(LoginCallbackFactory.get(controller),
            items.stream().map(item -> item.remote).collect(Collectors.toList()),
            new SyncOperationProgressListener(listener), new NullFilter<>(), trash, new Delete.Callback() {
            @Override
            public void delete(final Path f) {
                final Optional<LockTransferItem> optional = items.stream().filter(item -> item.remote.equals(f)).findFirst();
                optional.ifPresent(item -> discard.operationDiscarded(new SerializableOperation(Operation.delete,
                    item.local,
                    item.remote)));
            }
        }) {
            @Override
            public List<Path> run(final Session<?> session) throws BackgroundException {
                // A fresh cache for each worker run, shared only with the delete filter.
                final Cache<Path> caching = new PathCache(PreferencesFactory.get().getInteger("transfer.cache.size"));
                final UploadFilterOptions options = new UploadFilterOptions(remote.getHost()).withPermission(false).withAcl(false).withTimestamp(false);
                final TransferPathFilter filter = new SyncQueueDeleteFilter(session,
                    caching, metadata, callbacks, callbacks, mount, options);
                try {
                    // Detect files already removed on server
                    if(preferences.getBoolean("fs.sync.delete.conflict.detect")) {
                        // Each item is prepared on the assumption that it exists. After apply, a
                        // cleared flag means the file is already gone on the server.
                        for(TransferItem item : items) {
                            final TransferStatus status = filter.prepare(item.remote, item.local, new TransferStatus().setExists(true), controller);
                            filter.apply(item.remote, item.local, status, controller);
                            if(!status.isExists()) {
                                // File was removed on server. Remove from cache.
                                AttributedList<Path> list = caching.get(item.remote.getParent());
                                list.remove(list.find(new FilesystemCacheReference(item.remote)));
                                // The run returns as soon as one item is found missing. No item of
                                // this pass is deleted, including items not yet checked, and the
                                // delete callback reports nothing.
                                return Collections.emptyList();
                            }
                        }
                    }
                    // Delete worker with list of successfully deleted files
                    final List<Path> result = super.run(session);
                    // Only paths the worker returns as deleted are completed in the filter; an
                    // item that was not deleted gets no completion.
                    for(Path f : result) {
                        final Optional<LockTransferItem> optional = items.stream().filter(items -> items.remote.equals(f)).findFirst();
                        if(optional.isPresent()) {
                            LockTransferItem item = optional.get();
                            filter.complete(item.remote, item.local, new TransferStatus().setComplete(), controller);
                        }
                    }
                    return result;
                }
                catch(SyncOperationCanceledException e) {
                    // Only rethrow
                    throw e;
                }
                catch(NotfoundException failure) {
                    // A not found failure clears the stored metadata of every item in the pass and
                    // ends with an empty result instead of an error.
                    for(TransferItem item : items) {
                        log.warn("Delete failed with error {}", failure.toString());
                        metadata.delete(item.remote, MetadataStorage.Key.metadata);
                    }
                    return Collections.emptyList();
                }
                catch(BackgroundException failure) {
                    // Any other failure leaves a placeholder with the item's current attributes
                    // for every item in the pass, whether or not it was deleted, and then
                    // rethrows.
                    for(TransferItem item : items) {
                        log.warn("Delete of {} failed with error {}", item.remote, failure);
                        // Add placeholder for failed delete attempt for later retry
                        callbacks.placeholder(item.remote, item.remote.attributes());
                    }
                    throw failure;
                }
            }

            @Override
            protected String getLockId(final Path file) {
                if(null == remote.getFeature(Lock.class)) {
                    return null;
                }
                // A lock id carried by the item wins. Only when no item for this path has one is
                // the id stored in metadata used.
                final Optional<String> lock = items.stream().filter(item -> item.remote.equals(file)).map(LockTransferItem::getLockId).filter(Objects::nonNull).findFirst();
                return lock.orElseGet(() -> new MetadataLockQueueCallback(metadata).getLock(file));
            }
        }, remote);
    }

    @Override
    public void mkdir(final Local local, final Path directory) throws BackgroundException {
        log.debug("Create directory {}", directory);
        // The directory is created in the region taken from its own attributes.
        executor.run(new CreateDirectoryWorker(directory, directory.attributes().getRegion()) {
            @Override
            public Path run(final Session<?> session) throws BackgroundException {
                try {
                    final Path result = super.run(session);
                    log.debug("Set metadata for {} from {}", result, result.attributes());
                    // When the server returns empty attributes, an extra lookup fetches them, so
                    // cache and metadata receive real values instead of empty ones.
                    if(PathAttributes.EMPTY.equals(result.attributes())) {
                        // Read attributes from server
                        callbacks.setattr(directory, session.getFeature(AttributesFinder.class).find(result), false);
                    }
                    else {
                        callbacks.setattr(directory, result.attributes(), false);
                    }
                    // Stores the current time under the indexed key. The value returned by the
                    // write is not checked.
                    metadata.write(directory, MetadataStorage.Key.indexed, MetadataStorage.Key.indexed.toDictionary(System.currentTimeMillis()));
                    return result;
                }
                catch(ConflictException e) {
                    // The create directory command failed because a file or folder with the same name already exists.
                    log.warn("Ignore failure {} creating directory {}", e, directory);
                    // Refreshing the existing entry's attributes is best effort. A lookup failure
                    // is only logged, and the conflict exception below is still thrown.
                    try {
                        // Force update of change to metadata and cache
                        callbacks.setattr(directory, session.getFeature(AttributesFinder.class).find(directory), false);
                    }
                    catch(BackgroundException f) {
                        log.warn("Failure {} reading attributes of {} after failure {} creating", f, directory, e);
                    }
                    // Wrap exception to signal the queue didn't report creation of a new file
                    throw new SyncOperationDirectoryConflictException(e).withFile(directory);
                }
            }
        }, remote);
    }

    @Override
    public void timestamp(final Local local, final Path target, final Long ctime, final Long mtime, final Long atime) throws BackgroundException {
        // Without a creation or modification time nothing is sent; an access time on its own is
        // ignored.
        if(null != ctime || null != mtime) {
            // The target is given its stored metadata attributes before the worker runs.
            executor.run(new WriteTimestampWorker(target.withAttributes(metadata.getMetadata(target)), ctime, mtime) {
                @Override
                public Boolean run(final Session<?> session) throws BackgroundException {
                    try {
                        if(super.run(session)) {
                            // Update cache and metadata
                            log.debug("Update metadata {} for {}", target.attributes(), target);
                            // Cache and metadata are updated only when the worker returns true; a
                            // false result returns without touching them.
                            callbacks.setattr(target, target.attributes(), false);
                            return true;
                        }
                        return false;
                    }
                    catch(BackgroundException e) {
                        log.warn("Ignore failure {} setting timestamp for file {}", e, target);
                        // Network failures propagate unchanged, and any other failure becomes a
                        // cancellation for this file through cancel.
                        throw ExecutorSyncOperations.cancel(e, target);
                    }
                }

                @Override
                protected String getLockId(final Path file) {
                    if(null == remote.getFeature(Lock.class)) {
                        return null;
                    }
                    // Without the Lock feature no id is used; otherwise the id stored in metadata
                    // for the file is used.
                    return new MetadataLockQueueCallback(metadata).getLock(file);
                }
            }, remote);
        }
    }

    @Override
    public void chmod(final Local local, final Path target, final Permission permission) throws BackgroundException {
        // Changes the permission of this one file, which carries its stored metadata attributes.
        // The recursive callback is built with false.
        executor.run(new WritePermissionWorker(Collections.singletonList(target.withAttributes(metadata.getMetadata(target))),
            permission, new BooleanRecursiveCallback(false), controller) {
            @Override
            public Boolean run(final Session<?> session) throws BackgroundException {
                try {
                    if(super.run(session)) {
                        // Update cache and metadata
                        log.debug("Update metadata {} for {}", target.attributes(), target);
                        // Cache and metadata are refreshed only when the worker reports success.
                        callbacks.setattr(target, target.attributes(), false);
                        return true;
                    }
                    return false;
                }
                catch(BackgroundException e) {
                    log.warn("Ignore failure {} setting permission for file {}", e, target);
                    // Same failure handling as timestamps: network errors pass through, and all
                    // others cancel the item for this file.
                    throw ExecutorSyncOperations.cancel(e, target);
                }
            }
        }, remote);
    }

    @Override
    public void symlink(final Local lsource, final Local ltarget, final Path source, final Path target) throws BackgroundException {
        executor.run(new CreateSymlinkWorker(source, target.getAbsolute()) {
            @Override
            public Path run(final Session<?> session) throws BackgroundException {
                // Checked before the worker runs, so a protocol without symlink support fails with
                // a message that names the feature and the protocol.
                final Symlink feature = session.getFeature(Symlink.class);
                if(null == feature) {
                    throw new UnsupportedException(String.format("%s feature not supported for %s",
                        Symlink.class.getName(), session.getHost().getProtocol()));
                }
                // Unlike mkdir, attributes are stored under the returned path rather than the
                // requested one, and failures in the attribute lookup propagate.
                final Path result = super.run(session);
                log.debug("Set metadata for {} from {}", result, result.attributes());
                if(PathAttributes.EMPTY.equals(result.attributes())) {
                    callbacks.setattr(result, session.getFeature(AttributesFinder.class).find(result), false);
                }
                else {
                    callbacks.setattr(result, result.attributes(), false);
                }
                return result;
            }
        }, remote);
    }

    @Override
    public void lock(final Local local, final Path target) throws BackgroundException {
        log.debug("Lock file {}", target);

        // Lock worker for this target, given an empty set as its first argument.
        executor.run(new FilesystemLockWorker(Collections.emptySet(), target) {
            @Override
            public String run(final Session<?> session) throws BackgroundException {
                try {
                    final String lockId = super.run(session);
                    // A null id means no lock was obtained, so nothing is stored and null is
                    // returned.
                    if(lockId != null) {
                        log.info("Locked file {} with id {}", target, lockId);
                        NSDictionary dict = new NSDictionary();
                        // The lock id is stored in a dictionary under the lockid key name and
                        // written under the lockid key.
                        dict.put(MetadataStorage.Key.lockid.name(), lockId);
                        metadata.write(target, MetadataStorage.Key.lockid, dict);
                    }
                    return lockId;
                }
                catch(LockedException e) {
                    // A lock held elsewhere marks the cached attributes as locked, using the
                    // string true as the lock id, and then rethrows the original exception. A
                    // failure while updating is attached to it as suppressed.
                    log.warn("File {} is locked on server", target);
                    try {
                        // Update cached lock state.
                        callbacks.setattr(target,
                            metadata.getMetadata(target).setLockId(Boolean.TRUE.toString()), false);
                    }
                    catch(BackgroundException d) {
                        log.warn("Failure updating attributes for {}", target, d);
                        e.addSuppressed(d);
                    }
                    throw e;
                }
                catch(BackgroundException e) {
                    // Any other failure is passed through cancel: network errors keep their type,
                    // and the rest cancel the item.
                    log.warn("Ignore failure {} trying to obtain lock for {}", e, target);
                    throw ExecutorSyncOperations.cancel(e, target);
                }
            }
        }, remote);
    }

    @Override
    public void unlock(final Local local, final Path target, final String lockId) throws BackgroundException {
        log.debug("Unlock file {} with id {}", target, lockId);

        executor.run(new FilesystemUnlockWorker(new FilesystemUnlockWorker.Find() {
            @Override
            public boolean find(final Path file) {
                // Any exception from the cache lookup counts as the file not being found.
                try {
                    callbacks.find(file);
                    return true;
                }
                catch(BackgroundException e) {
                    return false;
                }
            }
        }, Collections.emptySet(), target, lockId) {
            @Override
            public String run(final Session<?> session) throws BackgroundException {
                String result = super.run(session);
                // Metadata and cache are cleared only when the unlock actually ran, which is
                // signalled by a non-null id.
                if(result != null) {
                    log.info("Unlocked file {} with id {}", target, result);
                    // Remove lock id from metadata and cache
                    metadata.delete(target, MetadataStorage.Key.lockid);
                    callbacks.setattr(target,
                        metadata.getMetadata(target).setLockId(null), false);
                }
                return result;
            }

            @Override
            protected String unlock(final Session<?> session, final LockPatternService patterns) throws BackgroundException {
                // Candidate lock owner paths are derived from the patterns for the target. If any
                // of them is still found, the unlock is skipped and null is returned. Only
                // NotfoundException counts as absent; other lookup failures propagate.
                final Set<Path> locks = patterns.derive(target);
                // Unlock unless still matching an owner file
                for(Path lock : locks) {
                    try {
                        // Owner file still found
                        callbacks.find(lock);
                        // Return null for unlock not performed
                        log.warn("Found lock owner file {} matching file {}", locks, target);
                        return null;
                    }
                    catch(NotfoundException e) {
                        // Ignore
                        log.debug("No lock owner file {} found", lock);
                    }
                }
                // No owner file remains, so the caller's lock id is returned; the same happens
                // when the patterns derive no paths at all.
                return lockId;
            }
        }, remote);
    }

    /**
     * Turns stream byte callbacks into queue progress. Only the direction that matches the
     * operation counts, and each such callback takes a fresh status from the meter instead of
     * using the byte count.
     */
    private final static class TransferSpeedometerStreamListener implements StreamListener {
        private final Operation operation;
        private final TransferSpeedometer meter;
        private final SyncQueue.Listener listener;
        private final QueueProgressCallback progress;
        /**
         * Read once from the global preferences at construction and passed to the meter on every
         * status request.
         */
        private final boolean plain;

        public TransferSpeedometerStreamListener(final Operation operation,
                                                 final TransferSpeedometer meter,
                                                 final SyncQueue.Listener listener,
                                                 final QueueProgressCallback progress) {
            this.plain = PreferencesFactory.get().getBoolean("menu.sync.queue.progress.bytes.enable");
            this.operation = operation;
            this.meter = meter;
            this.listener = listener;
            this.progress = progress;
        }

        @Override
        public void sent(final long bytes) {
            // Only a write reacts to sent bytes; any other operation ignores them.
            switch(operation) {
                case write:
                    final TransferProgress status = meter.getStatus(plain);
                    // Status on current transfer and throughput
                    listener.transferStatusChanged(status);
                    // Status for current item in queue
                    progress.operationProgressed(status);
            }
        }

        @Override
        public void recv(final long bytes) {
            // Only a read reacts to received bytes; any other operation ignores them.
            switch(operation) {
                case read:
                    final TransferProgress status = meter.getStatus(plain);
                    // Status on current transfer and throughput
                    listener.transferStatusChanged(status);
                    // Status for current item in queue
                    progress.operationProgressed(status);
            }
        }
    }

    /**
     * Forwards each message together with the transfer's current size and transferred counts, with
     * the rate set to zero.
     */
    private final static class TransferProgressListener implements ProgressListener {
        private final SyncQueue.Listener listener;
        private final Transfer transfer;

        public TransferProgressListener(final SyncQueue.Listener listener, final Transfer transfer) {
            this.listener = listener;
            this.transfer = transfer;
        }

        @Override
        public void message(final String message) {
            listener.transferStatusChanged(new TransferProgress(
                transfer.getSize(), transfer.getTransferred(), message, 0D));
        }
    }

    /**
     * Signal operation in progress
     */
    private final static class SyncOperationProgressListener implements ProgressListener {
        private final SyncQueue.Listener listener;

        public SyncOperationProgressListener(final SyncQueue.Listener listener) {
            this.listener = listener;
        }

        @Override
        public void message(final String message) {
            // Size and transferred are both -1 because these workers report no byte counts, only
            // messages.
            listener.transferStatusChanged(new TransferProgress(-1L, -1L, message, 0D));
        }
    }

    /**
     * Failures that the default diagnostics classify as network errors are returned unchanged. Any
     * other failure is wrapped as a cancellation tagged with the file, which the rename and delete
     * handlers rethrow unchanged.
     */
    private static BackgroundException cancel(final BackgroundException e, final Path target) {
        if(FailureDiagnostics.Type.network == new DefaultFailureDiagnostics().determine(e)) {
            // Do not cancel sync item
            return e;
        }
        return new SyncOperationCanceledException(e).withFile(target);
    }
}
