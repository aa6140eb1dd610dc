/*
 * Serves the macOS File Provider callbacks from the remote filesystem layer. Most requests arrive
 * as an item identifier, which operations.reverse turns into a Path, and are answered through a
 * completion, an enumerator or changes context, or an NSProgress. Directory listings come either
 * from a live sync listing, when placeholder metadata marks the directory, or from the cache, and
 * are split into pages of a configured or suggested size. Transfers return an NSProgress tied to a
 * FileProviderStreamCancelation, and the StreamProgress wrappers report the final item or error to
 * the system. The working set queue, the file identifier mapper, the metadata store and the cache
 * callbacks are shared by all callbacks, and the error mapper turns missing items into queued
 * deletions.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.Proxy;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSDate;
import ch.cyberduck.binding.foundation.NSEnumerator;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSProgress;
import ch.cyberduck.binding.foundation.NSRange;
import ch.cyberduck.binding.foundation.NSString;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.BytecountStreamListener;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.StaticPermission;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.TransferStatusCanceledException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.io.StreamCancelation;
import ch.cyberduck.core.io.StreamProgress;
import ch.cyberduck.core.local.AliasFilesystemBookmarkResolver;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.local.ApplicationFinder;
import ch.cyberduck.core.local.ApplicationFinderFactory;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.synchronization.ComparisonService;
import ch.cyberduck.core.text.DefaultLexicographicOrderComparator;
import ch.iterate.mountainduck.fileprovider.NSFileProviderItem.NSFileProviderFileSystemFlags;
import ch.iterate.mountainduck.fs.DequeFilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.FilenameMatchPathPredicate;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemListProgressListener;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.fs.FilesystemPreflight;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.fs.SyncListProgressListener;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.indexer.IndexerCallback;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.service.DisabledReloadService;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheAttributesCallback;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.FailFastCacheCallbacks;
import ch.iterate.mountainduck.sync.cache.FileHistoryCacheCallbacks;
import ch.iterate.mountainduck.sync.cache.LoggingCacheCallbacks;
import ch.iterate.mountainduck.sync.conflict.MetadataConflictResolutionStrategy;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;
import ch.iterate.mountainduck.sync.metadata.ProxyFileidMapperMetadataService;
import ch.iterate.mountainduck.sync.option.SelectiveSyncOption;
import ch.iterate.mountainduck.sync.queue.DefaultIndexerCallback;
import ch.iterate.mountainduck.sync.queue.FailFastQueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.MountStatusQueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.QueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;
import ch.iterate.mountainduck.sync.queue.SyncOperationCanceledException;
import ch.iterate.mountainduck.sync.queue.SyncOperationExcludeException;
import ch.iterate.mountainduck.sync.queue.filter.RateLimiterStreamListener;
import ch.iterate.mountainduck.sync.status.PlaceholderStatusService;

import com.dd.plist.NSDictionary;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ObjCClass;
import org.rococoa.Rococoa;

/**
 * Each public callback catches BackgroundException itself and reports it through its own
 * completion, context or return value, so failures do not reach the native caller as Java
 * exceptions. The handshake and quit latches let the host wait for the extension before sending
 * requests or tearing down.
 */
public class FileProviderFilesystemDelegate implements CallbackFileProviderHandler {
    private static final Logger log = LogManager.getLogger(FileProviderFilesystemDelegate.class.getName());

    /**
     * Read at call time for page size, symlink support, setattr switches, partial fetch chunk size
     * and read ahead timeout, so changed values apply to the next request without rebuilding the
     * delegate.
     */
    private final Preferences preferences = PreferencesFactory.get();

    private final CustomActionFileProviderHandler action;
    private final FileProviderManagerInitializer provider;
    private final FilesystemOperations<String> operations;
    private final FileProviderErrorMapper errors;
    private final MetadataService<String> metadata;
    private final FileProviderMaterializationEnumerationObserver materialization;
    private final FileProviderChangesEnumerationObserver changes;
    /**
     * Decorated cache callbacks built in the constructor; the same chain is used by cached
     * listings, attribute updates, invalidation on changed files, the materialize and evict
     * actions, and the materialization observer.
     */
    private final CacheCallbacks callbacks;
    /**
     * Queue of pending changes per item identifier; enumerateChanges drains it, and create, the
     * context updater and the error mapper add to it or clear entries.
     */
    private final FileProviderWorkingSet workingset;
    private final DefaultFileProviderItemConverter converter;
    /**
     * Taken from operations so that identifiers handed to the system and identifiers resolved by
     * reverse come from the same mapping.
     */
    private final FileidMapper<String> fileid;
    private final BackgroundStatusListener listener;
    private final SelectiveSyncOption options;

    /**
     * Released by handshake or close; await(launch) waits on it for at most the configured
     * timeout.
     */
    private final CountDownLatch connect = new CountDownLatch(1);
    /**
     * Released only by quit; await(quit) waits on it for at most the configured timeout.
     */
    private final CountDownLatch disconnect = new CountDownLatch(1);

    /**
     * Chosen once when the delegate is built, so switching the read ahead preference takes effect
     * only for a new delegate.
     */
    private final FileProviderPartialContentReadAhead readahead = preferences.getBoolean("fileprovider.fetch.partial.readahead.enable")
            ? new DefaultFileProviderPartialContentReadAhead()
            : new DisabledFileProviderPartialContentReadAhead();

    public FileProviderFilesystemDelegate(final CustomActionFileProviderHandler action,
                                          final FileProviderManagerInitializer provider,
                                          final FilesystemOperations<String> operations,
                                          final MetadataService<String> metadata,
                                          final FileProviderWorkingSet workingset,
                                          final MountResolver mount,
                                          final BackgroundStatusListener listener) {
        this.action = action;
        this.provider = provider;
        this.operations = operations;
        this.metadata = metadata;
        // Must be assigned before the callbacks chain below, which passes fileid into
        // FileProviderChangeCallback and the metadata proxy.
        this.fileid = operations.getFileidMapper();
        this.workingset = workingset;
        this.listener = listener;
        // Calls pass outward to inward: logging, then file history recording for the host, then
        // the change callback that signals the provider; built before the observers below because
        // they wrap it.
        this.callbacks = new LoggingCacheCallbacks(new FileHistoryCacheCallbacks(
                new FileProviderChangeCallback(provider, fileid, metadata, mount, workingset, operations),
                operations.getHost(),
                operations.getHistory(),
                new ProxyFileidMapperMetadataService(metadata, fileid),
                mount
        ));
        // The materialization listener signals the provider through the already built callbacks
        // chain, so this line must stay after the chain is created.
        this.materialization = new FileProviderMaterializationEnumerationObserver(metadata, new FileProviderMaterializationEnumerationObserverListener(metadata,
                fileid, new SignalingFileProviderChangeCallback(provider, callbacks), operations.getListener(), listener));
        this.changes = new FileProviderChangesEnumerationObserver(metadata, new FileProviderChangesEnumerationObserverListener(listener));
        // Built before the converter, which takes these selective sync options as input.
        this.options = new SelectiveSyncOption(operations, new ProxyFileidMapperMetadataService(metadata, fileid));
        this.converter = new DefaultFileProviderItemConverter(operations, options, mount, metadata, fileid, workingset);
        // Inner class, so its error mapping can read fileid and workingset and queue deletions for
        // items that are gone.
        this.errors = new FileProviderWorkingSetErrorMapper();
    }

    @Override
    public void await(final Await state) {
        switch(state) {
            case launch:
                log.debug("Await handshake from extension");

                if(!Uninterruptibles.awaitUninterruptibly(connect, HostPreferencesFactory.get(operations.getHost()).getLong("fileprovider.timeout.ms"), TimeUnit.MILLISECONDS)) {
                    log.error("Waiting for handshake from extension");
                }
                break;
            case quit:
                log.debug("Await quit from extension");
                if(!Uninterruptibles.awaitUninterruptibly(disconnect, HostPreferencesFactory.get(operations.getHost()).getLong("fileprovider.timeout.ms"), TimeUnit.MILLISECONDS)) {
                    log.error("Waiting for disconnect from extension");
                }
                break;
        }
    }

    @Override
    public void handshake() {
        log.debug("Extension ready for {}", operations);
        connect.countDown();
    }

    @Override
    public void quit() {
        log.debug("Extension quit for {}", operations);
        disconnect.countDown();
    }

    @Override
    public void close() {
        connect.countDown();
    }

    @Override
    public void enumerateItemsFor_request_context_page(final String containerItemIdentifier, NSFileProviderRequest request, final InternalFileProviderEnumeratorContext observer, final NSFileProviderPage inPage) {
        log.info("enumerateFor_request_context_page {}", containerItemIdentifier);

        // The counting wrapper tracks how many items were added; the branches below compare that
        // count with pageSize to decide whether a next page token is returned.
        final CountingFileProviderEnumeratorContext context = new CountingFileProviderEnumeratorContext(observer);
        try {
            log.debug("Enumerate items at page {} for item {}", inPage, containerItemIdentifier);

            final int pageSize;
            // A configured size of -1 means use the size the system suggests for this enumeration;
            // any other value overrides it.
            if(-1 == preferences.getInteger("fileprovider.enumerate.pagesize")) {
                pageSize = context.suggestedPageSize();
            }
            else {
                pageSize = preferences.getInteger("fileprovider.enumerate.pagesize");
            }
            // The working set container is not a real path, so it is never passed to reverse and
            // is answered by the dedicated enumerator instead.
            if(Objects.equals(containerItemIdentifier, "NSFileProviderWorkingSetContainerItemIdentifier")) {
                log.debug("Provide initial working set for {}", operations.getWorkdir());

                // The working set enumerator fills the context and returns the next page token,
                // which is passed straight to finish together with a null error.
                context.finish_error(new FileProviderWorkingSetEnumerator(workingset, operations, converter, fileid).enumerateFromPage(
                        operations.getWorkdir(),
                        context,
                        inPage,
                        pageSize),
                        null);
            }
            else {
                // Throws NotfoundException for an identifier no longer mapped, which ends in the
                // catch at the bottom and is mapped to a provider error.
                final Path file = operations.reverse(containerItemIdentifier);
                // Enumerating a file returns exactly that one item with freshly fetched online
                // attributes and no next page.
                if(file.isFile()) {
                    final PathAttributes latest = operations.getattr(file, FilesystemCallbacks.Flags.online);
                    // Compares the cached attributes on the path with the online ones; only a
                    // remote or notequal result invalidates the cached entry, and every other
                    // result leaves the cache untouched.
                    switch(operations.getFeature(ComparisonService.class).compare(file.isDirectory() ? AbstractPath.Type.directory : AbstractPath.Type.file, file.attributes(),
                            latest)) {
                        case remote:
                        case notequal:
                            log.info("Signal for change of file {}", file);
                            // Signal change
                            callbacks.invalidate(file);
                            break;
                    }
                    // The returned item carries the online attributes even when the comparison
                    // found no change.
                    context.addItem(converter.toFileProviderItem(file.withAttributes(latest)));
                    context.finish_error(null, null);
                }
                else {
                    // Placeholder metadata marks a directory whose contents have not been synced
                    // yet, so it gets a live listing; other directories are answered from the
                    // cache.
                    if(null != metadata.read(containerItemIdentifier, MetadataStorage.Key.placeholder)) {
                        log.debug("Sync directory listing for {}", file);
                        // Items found during the listing are pushed into the context by
                        // FileProviderEnumeratorContextUpdater through a fail fast submitter, and
                        // cache changes are signalled to the provider through the fail fast cache
                        // callbacks.
                        final SyncListProgressListener l = new SyncListProgressListener(operations.getHost(), file,
                                options,
                                new ProxyFileidMapperMetadataService(metadata, fileid),
                                new DequeFilesystemListProgressListener(operations.getHost()),
                                new FailFastQueueReadSubmitter(new FileProviderEnumeratorContextUpdater(callbacks, converter, context, fileid),
                                        new ProxyFileidMapperMetadataService(metadata, fileid)),
                                IndexerCallback.disabled,
                                new FailFastCacheCallbacks(new SignalingFileProviderChangeCallback(provider, callbacks), new ProxyFileidMapperMetadataService(metadata, fileid), operations.getQueue()),
                                operations, DirectoryIndexer.Action.list, new PlaceholderStatusService(new ProxyFileidMapperMetadataService(metadata, fileid), operations),
                                operations.getFeature(ComparisonService.class)
                        ) {
                            @Override
                            public void cleanup(Path directory, AttributedList<Path> list, Optional<BackgroundException> failure) {
                                super.cleanup(directory, list, failure);
                                log.debug("Enumerate {} items for context {}", list, context);
                                for(Path next : list.filter(new Comparator<Path>() {
                                    @Override
                                    public int compare(Path o1, Path o2) {
                                        return new DefaultLexicographicOrderComparator().compare(o1.getName(), o2.getName());
                                    }
                                }).toList().stream().limit(pageSize).collect(Collectors.toList())) {
                                    log.debug("Add {} to context {}", next, context);
                                    context.addItem(converter.toFileProviderItem(next,
                                            new FileStatusService.Status(FileStatusService.SyncState.placeholder)));
                                }
                                // Do not continue when reached end
                                context.finish_error(
                                        context.size() == pageSize ? NSFileProviderPage.fromInt(context.size()) : null,
                                        null
                                );
                            }
                        };
                        // The context is finished from cleanup in the listener above, not on this
                        // line.
                        operations.list(file, l);
                    }
                    else {
                        log.debug("Return cached directory listing for {}", file);
                        // A null page means the first request; otherwise the page token holds the
                        // number of items already returned, which is used as the offset into the
                        // cached listing.
                        final int page = (null == inPage ? 0 : NSFileProviderPage.toInt(inPage));
                        log.debug("Skip all files up to page {}", page);
                        // The cache returns one slice of pageSize entries starting at page;
                        // sorting by name happens after slicing, so it orders items within the
                        // slice.
                        final AttributedList<Path> list = new AttributedList<>(callbacks.list(file, page, pageSize).stream().map(item -> item.remote).sorted(new Comparator<Path>() {
                            @Override
                            public int compare(Path o1, Path o2) {
                                return new DefaultLexicographicOrderComparator().compare(o1.getName(), o2.getName());
                            }
                        }).collect(Collectors.toList()));
                        log.debug("Enumerate {} items for context {}", list, context);
                        for(Path next : list) {
                            log.debug("Add {} to context {}", next, context);
                            context.addItem(converter.toFileProviderItem(next));
                        }
                        // Do not continue when reached end
                        context.finish_error(
                                context.size() == pageSize ? NSFileProviderPage.fromInt(page + context.size()) : null,
                                null
                        );
                    }
                }
            }
        }
        catch(BackgroundException e) {
            // The error mapper may also remove the identifier mapping and queue a deletion when
            // the mapped error means the item no longer exists.
            context.finish_error(null, errors.toError(Operation.list, containerItemIdentifier, e));
        }
    }

    @Override
    public void enumerateChangesFor_syncAnchor_context(final String containerItemIdentifier, final NSData syncAnchor, final InternalFileProviderChangesContext observer) {
        log.info("enumerateChangesFor_context {}", syncAnchor);

        // Counts updated and deleted notifications so the loop can stop after pageSize changes.
        final CountingFileProviderChangesContext context = new CountingFileProviderChangesContext(observer);
        try {
            if(Objects.equals(containerItemIdentifier, "NSFileProviderWorkingSetContainerItemIdentifier")) {
                // Same rule as for item enumeration: -1 takes the batch size suggested by the
                // system.
                int pageSize = preferences.getInteger("fileprovider.enumerate.pagesize");
                if(-1 == pageSize) {
                    pageSize = context.suggestedBatchSize();
                }
                log.debug("Set page size {} for {}", pageSize, containerItemIdentifier);
                // Pending changes are read as a map keyed by item identifier, so each item carries
                // at most one change in this pass.
                final Map<String, ReloadService.Change> changeset = workingset.queue();
                log.debug("Found {} pending changes for working set in metadata", changeset.size());
                for(Map.Entry<String, ReloadService.Change> entry : changeset.entrySet()) {
                    final String itemIdentifier = entry.getKey();
                    final ReloadService.Change change = entry.getValue();
                    log.debug("Handle change {} for item identifier {}", change, itemIdentifier);
                    // Added, badge and renamed changes share the update path with changed; only
                    // deleted takes its own branch.
                    switch(change) {
                        case changed:
                        case added:
                        case badge:
                        case renamed:
                            final Path file;
                            try {
                                // When the identifier no longer resolves, the break leaves only
                                // the switch, so the pending change is still cleared below and
                                // will not be retried.
                                file = operations.reverse(itemIdentifier);
                            }
                            catch(NotfoundException e) {
                                log.warn("Item identifier {} with pending change no longer found", entry);
                                break;
                            }
                            // Files are reported as updated directly, while directories may first
                            // be listed again.
                            if(file.isDirectory()) {
                                try {
                                    // Only a changed directory is listed again; added, badge and
                                    // renamed directories go straight to the update notification
                                    // after this switch.
                                    switch(change) {
                                        case changed:
                                            final FilesystemListProgressListener worker = operations.list(file,
                                                    new SyncListProgressListener(operations.getHost(), file,
                                                            options,
                                                            new ProxyFileidMapperMetadataService(metadata, fileid),
                                                            new DequeFilesystemListProgressListener(operations.getHost()),
                                                            new FailFastQueueReadSubmitter(new FileProviderChangesContextUpdater(callbacks, converter, context, fileid, workingset),
                                                                    new ProxyFileidMapperMetadataService(metadata, fileid)),
                                                            IndexerCallback.disabled,
                                                            new FileProviderChangeEnumeratorCallback(converter, context, fileid,
                                                                    new FailFastCacheCallbacks(callbacks, new ProxyFileidMapperMetadataService(metadata, fileid), operations.getQueue()),
                                                                    workingset, pageSize),
                                                            operations, DirectoryIndexer.Action.list, new PlaceholderStatusService(new ProxyFileidMapperMetadataService(metadata, fileid), operations),
                                                            operations.getFeature(ComparisonService.class)
                                                    )
                                            );
                                            // Blocks until the listing has finished, so children
                                            // reported through FileProviderChangesContextUpdater
                                            // and FileProviderChangeEnumeratorCallback reach the
                                            // context before the directory itself is updated.
                                            worker.await();
                                    }
                                    // The directory item is converted after the listing, so it
                                    // reflects the attributes the listing may have just written to
                                    // the cache.
                                    context.updated(converter.toFileProviderItem(file));
                                }
                                catch(NotfoundException e) {
                                    log.debug("Notify delete for {} in working set", entry);
                                    // A directory that vanishes while being listed is reported as
                                    // deleted rather than updated.
                                    context.deleted(itemIdentifier);
                                }
                                catch(BackgroundException e) {
                                    // Other listing failures are only logged; the change is still
                                    // cleared below and the directory is not reported for this
                                    // change.
                                    log.warn("Skip error {} listing directory {} for change {}", e, file, change);
                                }
                            }
                            else {
                                log.debug("Notify update for {} in working set", entry);
                                context.updated(converter.toFileProviderItem(file));
                            }
                            break;
                        case deleted:
                            log.debug("Notify delete for {} in working set", entry);
                            // The deletion is reported first and the cached metadata for the
                            // identifier is purged afterwards; the false argument is passed on to
                            // purge unchanged.
                            context.deleted(itemIdentifier);
                            // Deleted cache entry
                            metadata.purge(itemIdentifier, false);
                            break;
                    }
                    log.debug("Delete flag for pending working set changes on {}", entry);
                    // Clears the entry for the exact change handled, whether it succeeded, was
                    // skipped or failed.
                    workingset.cancel(itemIdentifier, change);
                    // Stops after a full batch; with pageSize 50 and 120 pending changes the first
                    // call reports 50, says more are coming, and the rest stay queued for the next
                    // call.
                    if(context.size() == pageSize) {
                        log.debug("Interrupt enumerating changes with {} items", context.size());
                        break;
                    }
                }
                // A new random value is used as the anchor every time, so the working set anchor
                // never repeats a stored one.
                final int random = RandomUtils.nextInt();
                log.debug("Finish enumerating changes for working set with sync anchor {}", random);
                context.finish_moreComing_error(
                        converter.toFileProviderVersion(random).metadataVersion(),
                        context.size() == pageSize, // Do not continue when reached end
                        null
                );
            }
            else {
                // Any other container is resolved to its path; only a file container is checked
                // for changes here.
                final Path directory = operations.reverse(containerItemIdentifier);
                if(directory.isFile()) {
                    final PathAttributes latest = operations.getattr(directory, FilesystemCallbacks.Flags.online);
                    // Compares the cached attributes from getattr with the online ones and reports
                    // the file as updated only on a remote or notequal result.
                    switch(operations.getFeature(ComparisonService.class).compare(AbstractPath.Type.file, operations.getattr(directory),
                            latest)) {
                        case remote:
                        case notequal:
                            log.debug("Notify for changed attributes {} of {}", latest, directory);
                            context.updated(converter.toFileProviderItem(directory.withAttributes(latest)));
                            break;
                    }
                }
                // Directory containers report no item changes in this branch; they only get a
                // fresh anchor from the converter's version for the identifier and no more flag.
                context.finish_moreComing_error(
                        converter.toFileProviderVersion(AbstractPath.Type.directory, containerItemIdentifier).metadataVersion(),
                        false,
                        null
                );
            }
        }
        catch(BackgroundException e) {
            // Reports the mapped error with no anchor and no more coming.
            context.finish_moreComing_error(null, false, errors.toError(Operation.list, containerItemIdentifier, e));
        }
    }

    @Override
    public void startEnumeratorFor_completion(final String itemIdentifier, final InternalFileProviderCompletion completion) {
        log.info("startEnumeratorFor_completion {}", itemIdentifier);
        try {
            if(Objects.equals(itemIdentifier, "NSFileProviderWorkingSetContainerItemIdentifier")) {
                log.debug("Start enumerator for {}", "NSFileProviderWorkingSetContainerItemIdentifier");
                // The working set container is answered with a bare item carrying only its
                // identifier.
                completion.finish(InternalFileProviderItem.create("NSFileProviderWorkingSetContainerItemIdentifier"), null);
            }
            else {
                final Path file = operations.reverse(itemIdentifier);
                // When the write capability preflight yields 4, the file is opened for writing
                // here, and invalidateEnumeratorFor_completion closes it under the same test.
                if(4 == FilesystemPreflight.preflight(file, new FilesystemPreflight.WriteCapability(operations), 4).intValue()) {
                    // Opens with length -1 and the notfound application, since no requesting
                    // application is known at this point.
                    operations.open(file, EnumSet.of(FilesystemCallbacks.Mode.write), -1L,
                            Application.notfound
                    );
                }
                // Files get their cached attributes refreshed from the server; directories are
                // instead put under remote monitoring, which invalidateEnumeratorFor_completion
                // stops.
                if(file.isFile()) {
                    // Update metadata attributes if remote file has been modified
                    PathAttributes remote = operations.getattr(file, FilesystemCallbacks.Flags.online);
                    // The strategy compares the online attributes with the stored metadata;
                    // remote, notequal and unknown all write the online attributes to the cache,
                    // and any other result keeps the cached ones.
                    switch(new MetadataConflictResolutionStrategy(operations.getFeature(ComparisonService.class),
                            new ProxyFileidMapperMetadataService(metadata, fileid)).resolve(AbstractPath.Type.file, file, remote)) {
                        case remote:
                        case notequal:
                            log.debug("Update attributes in cache for {} with {}", file, remote);
                            callbacks.setattr(file, remote, false);
                            break;
                        case unknown:
                            log.warn("Unknown conflict resolution for {}", file);
                            log.debug("Update attributes in cache for {} with {}", file, remote);
                            callbacks.setattr(file, remote, false);
                    }
                }
                else {
                    // Start monitoring remote directory
                    operations.monitor(file, true);
                }
                // Success is reported without an item for regular paths.
                completion.finish(null, null);
            }
        }
        catch(BackgroundException e) {
            completion.finish(null, errors.toError(Operation.list, itemIdentifier, e));
        }
    }

    @Override
    public void invalidateEnumeratorFor_completion(final String itemIdentifier, final InternalFileProviderCompletion completion) {
        log.info("invalidateEnumeratorFor {}", itemIdentifier);
        try {
            if(Objects.equals(itemIdentifier, "NSFileProviderWorkingSetContainerItemIdentifier")) {
                log.debug("Invalidate enumerator for {}", "NSFileProviderWorkingSetContainerItemIdentifier");
                completion.finish(InternalFileProviderItem.create("NSFileProviderWorkingSetContainerItemIdentifier"), null);
            }
            else {
                final Path file = operations.reverse(itemIdentifier);
                // Same preflight test as in startEnumeratorFor_completion, so the close matches
                // the earlier open.
                if(4 == FilesystemPreflight.preflight(file, new FilesystemPreflight.WriteCapability(operations), 4).intValue()) {
                    // Release open for writing
                    operations.close(file, FilesystemCallbacks.Mode.write, Application.notfound);
                }
                // Only directories were put under monitoring, so only they are taken off it.
                if(file.isDirectory()) {
                    // Stop monitoring remote directory
                    operations.monitor(file, false);
                }
                completion.finish(null, null);
            }
        }
        catch(BackgroundException e) {
            completion.finish(null, errors.toError(Operation.list, itemIdentifier, e));
        }
    }

    @Override
    public NSData currentSyncAnchorFor(final String containerItemIdentifier) {
        log.info("currentSyncAnchorFor {}", containerItemIdentifier);
        try {
            if(Objects.equals(containerItemIdentifier, "NSFileProviderWorkingSetContainerItemIdentifier")) {
                log.debug("Return random sync anchor for {}", containerItemIdentifier);
                // A new random anchor on every call, matching the random anchors handed out when
                // enumerating working set changes.
                return converter.toFileProviderVersion(RandomUtils.nextInt()).metadataVersion();
            }
            final Path directory = operations.reverse(containerItemIdentifier);
            // Fetched online so the anchor reflects the server state rather than the cache.
            final PathAttributes attr = operations.getattr(directory, FilesystemCallbacks.Flags.online);
            log.debug("Determine sync anchor for {} from {}", containerItemIdentifier, attr);
            NSFileProviderItemVersion version = converter.toFileProviderVersion(directory.withAttributes(attr));
            log.debug("Return version {} as sync anchor for {}", version, containerItemIdentifier);
            return version.metadataVersion();
        }
        catch(BackgroundException e) {
            // Any failure yields a null anchor instead of an error.
            log.warn("No sync anchor for item identifier {}", containerItemIdentifier);
            return null;
        }
    }

    @Override
    public void itemFor_completion(final String itemIdentifier, final InternalFileProviderCompletion completion) {
        log.info("itemFor {}", itemIdentifier);
        try {
            final Path file = operations.reverse(itemIdentifier);
            log.debug("Return {} for item identifier {}", file, itemIdentifier);
            completion.finish(converter.toFileProviderItem(file), null);
        }
        catch(BackgroundException e) {
            completion.finish(null, errors.toError(Operation.read, itemIdentifier, e));
        }
    }

    /**
     * Initialize progress reporting
     *
     * @param size       Total number of bytes
     * @param completion Registered as cancellation handler of the progress
     * @return Monitor
     */
    private static NSProgress progressFor(final long size, final FileProviderStreamCancelation completion) {
        // A size of -1, which means unknown, is published as a total of 0 units; the partial fetch
        // later replaces this total once the range is known.
        final NSProgress progress = NSProgress.discreteProgressWithTotalUnitCount(-1L == size ? 0 : size);
        progress.setKind("NSProgressKindFile");
        progress.setFileOperationKind("NSProgressFileOperationKindDownloading");
        // The cancelation object is registered as the handler; its finish_error marks the transfer
        // canceled and forwards the error without an item.
        progress.registerCancellationHandler(completion.id());
        // Cancellable so the system can stop the transfer, not pausable since nothing here resumes
        // a paused stream.
        progress.setCancellable(true);
        progress.setPausable(false);
        log.debug("Publish progress {} with size {}", progress, size);
        // Published before the transfer starts; the stream progress wrappers unpublish it on
        // completion or failure.
        progress.publish();
        return progress;
    }

    @Override
    public NSProgress fetchContentsFor_version_request_destination_completion(final String itemIdentifier, NSFileProviderItemVersion requestedVersion, NSFileProviderRequest request, NSData bookmark, final InternalFileProviderCompletion completion) {
        log.info("fetchContentsFor_version_request_destination_completion {}", itemIdentifier);
        try {
            final Path file = operations.reverse(itemIdentifier);
            // Without a requested version any content is accepted; with one, it must equal the
            // version derived for the identifier now.
            if(null != requestedVersion) {
                final NSFileProviderItemVersion currentVersion = converter.toFileProviderVersion(AbstractPath.Type.file, itemIdentifier);
                if(!currentVersion.equals(requestedVersion)) {
                    log.warn("Requested version {} does not match current {}", requestedVersion, currentVersion);
                    // A version mismatch completes with an error and returns an empty progress, so
                    // no transfer is started.
                    completion.finish(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorVersionNoLongerAvailable));
                    return NSProgress.discreteProgressWithTotalUnitCount(0);
                }
            }
            // The bookmark is an alias to the destination file chosen by the system and is
            // resolved to a local path.
            final Local local = resolve(bookmark);
            log.debug("Write to {} for {}", local, file);
            // Wraps the completion so a cancellation from the progress marks the transfer canceled
            // before the error is forwarded.
            final FileProviderStreamCancelation cancel = new FileProviderStreamCancelation(file, completion);
            // The expected size comes from the cached attributes, not an online lookup.
            final NSProgress monitor = progressFor(operations.getattr(file).getSize(), cancel);
            // Reports which application asked for the content; Finder requests and the file
            // provider daemon are mapped in toApplication.
            final Application application = toApplication(request);
            // The close wrapper only logs and delegates; the download wrapper returns the synced
            // item or the error through the completion.
            final StreamProgress progress = new FileProviderCloseStreamProgress(new FileProviderDownloadStreamProgress(file, itemIdentifier, local, completion, cancel, monitor), file);
            // Received bytes move the monitor through the rate limited byte count listener; the
            // completion is never called on this path directly.
            operations.read(file, local, application, progress, cancel,
                    new RateLimiterStreamListener(new FileProviderBytecountStreamListener(itemIdentifier, monitor)));
            log.debug("Return monitor {} for file {}", monitor, file);
            return monitor;
        }
        catch(BackgroundException e) {
            completion.finish(null, errors.toError(Operation.read, itemIdentifier, e));
        }
        // Reached only after an error was already reported, so the empty progress has nothing to
        // track.
        return NSProgress.discreteProgressWithTotalUnitCount(0);
    }

    @Override
    public NSProgress fetchPartialContentsFor_version_request_minimalRange_aligningTo_destination_completion(String itemIdentifier, NSFileProviderItemVersion requestedVersion, NSFileProviderRequest request, NSRange requestedRange, int alignment, NSData bookmark, InternalFileProviderCompletion completion) {
        log.info("fetchPartialContentsFor_version_request_minimalRange_destination_completion {}", itemIdentifier);
        try {
            final Path file = operations.reverse(itemIdentifier);
            if(null != requestedVersion) {
                final NSFileProviderItemVersion currentVersion = converter.toFileProviderVersion(AbstractPath.Type.file, itemIdentifier);
                if(!currentVersion.equals(requestedVersion)) {
                    log.warn("Requested version {} does not match current {}", requestedVersion, currentVersion);
                    completion.finish(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorVersionNoLongerAvailable));
                    return NSProgress.discreteProgressWithTotalUnitCount(0);
                }
            }
            final Local local = resolve(bookmark);
            log.debug("Write to {} for {}", local, file);
            final FileProviderStreamCancelation cancel = new FileProviderStreamCancelation(file, completion);
            // Starts with the requested length as total; the total is reset below once the read
            // ahead reservation fixes the real range.
            final NSProgress monitor = progressFor(requestedRange.getLength(), cancel);
            final StreamProgress progress = new FileProviderCloseStreamProgress(new FileProviderDownloadStreamProgress(file, itemIdentifier, local, completion, cancel, monitor), file);
            // Size from the attributes held on the resolved path; reading never goes past it.
            long total = file.attributes().getSize();
            // Rounds the start down to the alignment. With location 5000 and alignment 4096, start
            // is 4096.
            long start = requestedRange.getLocation() / alignment * alignment;

            // End of requested range aligned to the following block
            long end = requestedRange.getEndLocation() / alignment * alignment + alignment;

            // Reserve a read ahead window past the requested range. The reservation is shared across concurrent
            // partial reads of the same item.
            final FileProviderPartialContentReadAhead.Reservation reservation = readahead.reserve(itemIdentifier, start, end, total, alignment);
            // The time budget starts before any bytes are read, so a slow required part leaves
            // less time for reading ahead.
            final long deadline = System.currentTimeMillis() + preferences.getLong("fileprovider.fetch.partial.readahead.timeout.ms");
            long offset = start;
            try {
                // Total units span from the aligned start to the reservation end; with start 4096
                // and effectiveEnd 16384 that is 12288.
                monitor.setTotalUnitCount(reservation.effectiveEnd - start);
                final FileProviderBytecountStreamListener listener = new FileProviderBytecountStreamListener(itemIdentifier, monitor);
                try {
                    try (RandomAccessFileBuffer buffer = new RandomAccessFileBuffer(local)) {
                        // Sets the destination to the end of the requested range before writing;
                        // the final length is set after the loop.
                        buffer.truncate(requestedRange.getEndLocation());
                        // The chunk is the configured chunk size rounded down to a multiple of the
                        // alignment, at least one block, and no larger than the whole range. With
                        // 1048576, alignment 4096 and a 12288 byte range the chunk is 12288 bytes.
                        final byte[] chunk = new byte[(int) Math.min(
                                Math.max(preferences.getLong("fileprovider.fetch.partial.chunksize") / alignment, 1) * alignment,
                                Math.max(alignment, reservation.effectiveEnd - start)
                        )];
                        // Stops at the file size or at the reservation end, whichever comes first,
                        // or earlier when a read returns -1.
                        while(offset < total && offset < reservation.effectiveEnd) {
                            // Reading ahead past 'end' is aborted on cancelation or when the time budget is exhausted.
                            // Bytes below 'end' are always read in full
                            if(offset >= end) {
                                try {
                                    cancel.validate();
                                }
                                catch(ConnectionCanceledException e) {
                                    log.warn("Abort read ahead at offset {} for {}", offset, file);
                                    break;
                                }
                                if(System.currentTimeMillis() > deadline) {
                                    log.warn("Abort read ahead at offset {} for {} with time budget exhausted", offset, file);
                                    break;
                                }
                            }
                            // Do not read past the requested range before reading ahead
                            final long bound = offset < end ? Math.min(end, reservation.effectiveEnd) : reservation.effectiveEnd;
                            // Reads into the chunk at the remote offset; the count may be smaller
                            // than requested, and the loop continues from the new offset.
                            final int read = operations.read(file, chunk, offset, (int) Math.min(chunk.length, bound - offset));
                            log.debug("Read {} bytes at offset {} for {}", read, offset, file);
                            // A return of -1 ends the loop with the bytes read so far kept.
                            if(-1 == read) {
                                break;
                            }
                            else {
                                listener.recv(read);
                                // Written at the same offset in the destination as in the remote
                                // file, so the local file mirrors the remote layout.
                                buffer.write(chunk, offset, read);
                            }
                            offset += read;
                        }
                        // Cuts the destination to the last byte actually read, which also drops
                        // any length set earlier that was never filled.
                        buffer.truncate(offset);
                        // The final total matches the bytes delivered, so the published progress
                        // ends at 100 percent.
                        monitor.setTotalUnitCount(offset - start);
                    }
                }
                catch(IOException e) {
                    // I/O failures on the destination are mapped to BackgroundException so the
                    // failure path below handles them.
                    throw new DefaultIOExceptionMappingService().map(e);
                }
                // Calls the download wrapper, which unpublishes the monitor and completes with the
                // synced item.
                progress.setComplete();
            }
            catch(BackgroundException failure) {
                // Reports the failure to the completion through the wrapper and rethrows so the
                // outer catch also sees it.
                progress.setFailure(failure);
                throw failure;
            }
            finally {
                // Releases the shared read ahead reservation with the offset reached, on success
                // and failure alike.
                readahead.release(reservation, offset);
            }
            log.debug("Return monitor {} for file {}", monitor, file);
            return monitor;
        }
        catch(BackgroundException e) {
            completion.finish(null, errors.toError(Operation.read, itemIdentifier, e));
        }
        return NSProgress.discreteProgressWithTotalUnitCount(0);
    }

    /**
     * Random access writer for the partial fetch destination, letting chunks land at their remote
     * offsets and the length be set independently of writes.
     */
    private static final class RandomAccessFileBuffer implements Closeable {
        private final RandomAccessFile file;

        public RandomAccessFileBuffer(final Local temporary) throws AccessDeniedException {
            try {
                // Opened read write, which creates the file when it is missing; a
                // FileNotFoundException is reported as access denied.
                file = new RandomAccessFile(temporary.getAbsolute(), "rw");
            }
            catch(FileNotFoundException e) {
                throw new AccessDeniedException(e.getMessage(), e);
            }
        }

        /**
         * Writes the whole chunk at the offset.
         */
        public void write(final byte[] chunk, final long offset) throws IOException {
            this.write(chunk, offset, chunk.length);
        }

        public void write(final byte[] chunk, final long offset, final int length) throws IOException {
            log.debug("Write {} bytes at offset {}", length, offset);
            // Seeks first so each write starts exactly at the given offset, regardless of earlier
            // writes.
            file.seek(offset);
            file.write(chunk, 0, length);
        }

        public void truncate(long length) throws IOException {
            log.debug("Truncate {} to {}", file, length);
            // setLength both extends and shortens the file; extended bytes have no defined content
            // until written.
            file.setLength(length);
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    @Override
    public NSProgress createItemWithBasedOn_fields_contents_options_request_completion(final NSFileProviderItem itemTemplate, final int fields, NSData bookmark, final int options, NSFileProviderRequest request, final InternalFileProviderCompletion completion) {
        log.info("createItemWithBasedOn_fields_contents_options_request_completion {}", itemTemplate);
        final Path parent;
        try {
            // A parent that cannot be resolved fails the create with an error keyed on the parent
            // identifier.
            parent = operations.reverse(itemTemplate.parentItemIdentifier());
        }
        catch(BackgroundException e) {
            completion.finish(null, errors.toError(Operation.write, itemTemplate.parentItemIdentifier(), e));
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
        // With the may already exist option an existing item of the same name is returned as is
        // and nothing is uploaded; only a NotfoundException continues with creation.
        if((options & NSFileProviderCreateItemOptions.NSFileProviderCreateItemMayAlreadyExist) == NSFileProviderCreateItemOptions.NSFileProviderCreateItemMayAlreadyExist) {
            try {
                final Path existing = operations.find(parent, itemTemplate.filename());
                // Return value of local item
                log.warn("Ignore import for {}", existing);
                completion.finish(converter.toFileProviderItem(existing), null);
                return NSProgress.discreteProgressWithTotalUnitCount(0);
            }
            catch(NotfoundException e) {
                // Continue
            }
            catch(BackgroundException e) {
                // Lookup failures other than not found abort the create with the template's
                // identifier.
                completion.finish(null, errors.toError(Operation.write, itemTemplate.itemIdentifier(), e));
                return NSProgress.discreteProgressWithTotalUnitCount(0);
            }
        }
        // Deletion conflict option
        if((options & 2) == 2) {
            // Re-create delete file
            log.warn("Recreate file {} in {} after deletion conflict", itemTemplate.filename(), parent);
        }
        // Delete pending status in working set
        workingset.cancel(itemTemplate.itemIdentifier());
        // The pending working set change for the identifier was cleared just above; the template
        // path is composed without a type and the type is set per branch below.
        final Path template = operations.getComposer().compose(parent, itemTemplate.filename(), EnumSet.noneOf(AbstractPath.Type.class));
        try {
            final NSFileProviderItem.UTType contentType = itemTemplate.contentType();
            log.debug("Handle content type {} for {}", contentType, template);
            // Folder contents types are checked first, so a type that conforms to both folder and
            // another type is created as a folder.
            if(contentType.conformsToType(NSFileProviderItem.UTType.UTTypeFolder)) {
                // mkdir returns the new identifier, which is mapped back to the path actually
                // created.
                final String itemIdentifier = operations.mkdir(template.withType(EnumSet.of(AbstractPath.Type.directory)));
                final Path result = fileid.reverse(itemIdentifier);
                // Any one of the three date fields triggers a single setattr; toMillis yields null
                // for missing dates or dates at or before the epoch.
                if((fields & NSFileProviderItemFields.NSFileProviderItemCreationDate) == NSFileProviderItemFields.NSFileProviderItemCreationDate
                        || (fields & NSFileProviderItemFields.NSFileProviderItemContentModificationDate) == NSFileProviderItemFields.NSFileProviderItemContentModificationDate
                        || (fields & NSFileProviderItemFields.NSFileProviderItemLastUsedDate) == NSFileProviderItemFields.NSFileProviderItemLastUsedDate) {
                    operations.setattr(result,
                            toMillis(itemTemplate.creationDate()),
                            toMillis(itemTemplate.contentModificationDate()),
                            toMillis(itemTemplate.lastUsedDate())
                    );
                }
                // Only the user bits from the flags are applied; toPermission returns EMPTY when
                // nothing would change, and then no setattr is sent.
                if((fields & NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) == NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) {
                    final Permission permission = toPermission(itemTemplate.fileSystemFlags(), result);
                    if(!Permission.EMPTY.equals(permission)) {
                        operations.setattr(result, permission);
                    }
                }
                // Completes with the path refreshed through getattr and the identifier mkdir
                // returned.
                completion.finish(converter.toFileProviderItem(
                        result.withAttributes(operations.getattr(result)),
                        itemIdentifier
                ), null);
                return NSProgress.discreteProgressWithTotalUnitCount(0);
            }
            else if(contentType.conformsToType(NSFileProviderItem.UTType.UTTypeSymbolicLink)) {
                // Symlinks are rejected unless enabled in the preferences; the
                // UnsupportedException is mapped by the catch at the end.
                if(!preferences.getBoolean("fs.symlink.enable")) {
                    throw new UnsupportedException("Symlink support is disabled");
                }
                // The link target is composed relative to the parent and typed as a file.
                final Path target = operations.getComposer().compose(parent, itemTemplate.symlinkTargetPath(), EnumSet.of(AbstractPath.Type.file));
                final String itemIdentifier = operations.symlink(template.withType(EnumSet.of(AbstractPath.Type.symboliclink)), target);
                final Path result = fileid.reverse(itemIdentifier);
                if((fields & NSFileProviderItemFields.NSFileProviderItemCreationDate) == NSFileProviderItemFields.NSFileProviderItemCreationDate
                        || (fields & NSFileProviderItemFields.NSFileProviderItemContentModificationDate) == NSFileProviderItemFields.NSFileProviderItemContentModificationDate
                        || (fields & NSFileProviderItemFields.NSFileProviderItemLastUsedDate) == NSFileProviderItemFields.NSFileProviderItemLastUsedDate) {
                    operations.setattr(result,
                            toMillis(itemTemplate.creationDate()),
                            toMillis(itemTemplate.contentModificationDate()),
                            toMillis(itemTemplate.lastUsedDate())
                    );
                }
                if((fields & NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) == NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) {
                    final Permission permission = toPermission(itemTemplate.fileSystemFlags(), result);
                    if(!Permission.EMPTY.equals(permission)) {
                        operations.setattr(result, permission);
                    }
                }
                completion.finish(converter.toFileProviderItem(
                        result.withAttributes(operations.getattr(result)),
                        itemIdentifier
                ), null);
                return NSProgress.discreteProgressWithTotalUnitCount(0);
            }
            else if(contentType.conformsToType(NSFileProviderItem.UTType.UTTypeAliasFile)) {
                // Alias files are rejected as unsupported and reported through the generic catch
                // below.
                throw new UnsupportedException(String.format("Type %s not supported", contentType));
            }
            else {
                // Content is uploaded only when the contents field is set and a bookmark is given;
                // otherwise the existing item under the name is returned after this block.
                if((fields & NSFileProviderItemFields.NSFileProviderItemContents) == NSFileProviderItemFields.NSFileProviderItemContents) {
                    if(null != bookmark) {
                        final Local local = resolve(bookmark);
                        log.debug("Read from {} for {}", local, itemTemplate);
                        // Creates the remote entry first, and for a local directory recursively
                        // creates its tree, before any bytes are sent.
                        String itemIdentifier = create(
                                template.withType(EnumSet.of(local.isDirectory() ? AbstractPath.Type.directory : AbstractPath.Type.file)),
                                local
                        );
                        final FileProviderStreamCancelation cancel = new FileProviderStreamCancelation(template, completion);
                        final NSProgress monitor = progressFor(local.attributes().getSize(), cancel);
                        final Application application = toApplication(request);
                        // A not found failure during upload is reported against the parent's
                        // identifier, since the parent is what went missing.
                        final StreamProgress progress = new FileProviderCloseStreamProgress(new FileProviderUploadStreamProgress(template, itemIdentifier, local, completion, cancel, monitor) {
                            @Override
                            protected NSFileProviderError toError(final String itemIdentifier, final BackgroundException failure) throws ConnectionCanceledException {
                                if(failure instanceof NotfoundException) {
                                    // Return error for parent and abort this transfer
                                    log.warn("Return error {} for parent folder of {}", failure, template);
                                    return super.toError(fileid.getOrCreate(template.getParent()), failure);
                                }
                                return super.toError(itemIdentifier, failure);
                            }
                        }, template);
                        // Dates and permissions are written to the metadata store for the new
                        // identifier instead of being set remotely; each is skipped when its
                        // setattr preference is off.
                        if(preferences.getBoolean("fs.setattr.mtime")) {
                            if((fields & NSFileProviderItemFields.NSFileProviderItemCreationDate) == NSFileProviderItemFields.NSFileProviderItemCreationDate) {
                                final Long ctime = toMillis(itemTemplate.creationDate());
                                if(ctime != null) {
                                    log.debug("Set creation date {} for {}", ctime, template);
                                    metadata.write(itemIdentifier, MetadataStorage.Key.creationdate, MetadataStorage.Key.creationdate.toDictionary(ctime.longValue()));
                                }
                            }
                        }
                        if(preferences.getBoolean("fs.setattr.mtime")) {
                            if((fields & NSFileProviderItemFields.NSFileProviderItemContentModificationDate) == NSFileProviderItemFields.NSFileProviderItemContentModificationDate) {
                                final Long mtime = toMillis(itemTemplate.contentModificationDate());
                                if(mtime != null) {
                                    log.debug("Set modified date {} for {}", mtime, template);
                                    metadata.write(itemIdentifier, MetadataStorage.Key.modificationdate, MetadataStorage.Key.modificationdate.toDictionary(mtime.longValue()));
                                }
                            }
                        }
                        // Permissions start from the default the UnixPermission feature gives for
                        // new items under the parent; without that feature no permission is
                        // stored.
                        if(preferences.getBoolean("fs.setattr.chmod")) {
                            if((fields & NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) == NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) {
                                final UnixPermission feature = operations.getFeature(UnixPermission.class);
                                if(null != feature) {
                                    final Permission permission = toPermission(itemTemplate.fileSystemFlags(),
                                            feature.getDefault(template.getParent(), EnumSet.of(local.isDirectory() ? AbstractPath.Type.directory : AbstractPath.Type.file))
                                    );
                                    if(!Permission.EMPTY.equals(permission)) {
                                        log.debug("Set permission {} for {}", permission, template);
                                        metadata.write(itemIdentifier, MetadataStorage.Key.permission, MetadataStorage.Key.permission.toDictionary(permission));
                                    }
                                }
                            }
                        }
                        // Starts the upload; the completion is called later by the upload wrapper
                        // with the synced item or the error.
                        operations.write(template, local, application, progress, cancel,
                                new RateLimiterStreamListener(new FileProviderBytecountStreamListener(itemIdentifier, monitor)));
                        log.debug("Return monitor {} for file {}", monitor, template);
                        return monitor;
                    }
                    else {
                        // Without a bookmark nothing is uploaded and the existing item under the
                        // name is returned below.
                        log.warn("Ignore missing bookmark for created item {}", template);
                    }
                }
                else {
                    log.warn("Ignore fields {}", fields);
                }
            }
            // Fallback for creates without uploaded content; fails with not found when the name
            // does not exist under the parent.
            completion.finish(converter.toFileProviderItem(operations.find(parent, itemTemplate.filename())), null);
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
        catch(SyncOperationExcludeException e) {
            // An excluded file fails the create with the mapped error.
            log.warn("Sync exclude {} for file {}", e, template);
            completion.finish(null, errors.toError(Operation.write, itemTemplate.itemIdentifier(), e));
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
        catch(SyncOperationCanceledException e) {
            // Return file item where remote already exists for user to make a choice
            log.warn("Sync conflict {} for file {}", e, template);
            // A conflict completes with the existing remote item so it appears next to the local
            // one.
            try {
                completion.finish(converter.toFileProviderItem(template.withAttributes(operations.getattr(template))), null);
            }
            catch(BackgroundException g) {
                // List attributes failed
                log.warn("Failure {} retrieving attributes from metadata for {}", g, template);
                // When attributes cannot be read, the original conflict exception is mapped, not
                // the getattr failure.
                completion.finish(null, errors.toError(Operation.write, itemTemplate.itemIdentifier(), e));
                return NSProgress.discreteProgressWithTotalUnitCount(0);
            }
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
        catch(BackgroundException e) {
            log.warn("Sync failure {} for file {}", e, template);
            // Every other failure is mapped against the template's identifier.
            completion.finish(null, errors.toError(Operation.write, itemTemplate.itemIdentifier(), e));
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
    }

    /**
     * Touches the path and, for a local directory, recursively touches each child; only the top
     * level identifier is returned.
     */
    private String create(final Path template, final Local temporary) throws BackgroundException {
        final String itemIdentifier = operations.touch(template);
        if(template.isDirectory()) {
            // Each local child becomes a file or a directory path, and directories recurse until a
            // level has no entries.
            for(Local l : temporary.list()) {
                create(new Path(template, l.getName(), EnumSet.of(l.isFile() ? AbstractPath.Type.file : AbstractPath.Type.directory)), l);
            }
        }
        return itemIdentifier;
    }

    @Override
    public NSProgress modifyItem_baseVersion_changedFields_contents_options_request_completion(final InternalFileProviderItem item,
                                                                                        final NSFileProviderItemVersion baseVersion,
                                                                                        final int changedFields, NSData bookmark, final int options, NSFileProviderRequest request,
                                                                                        final InternalFileProviderCompletion completion) {
        log.info("modifyItem_baseVersion_changedFields_contents_options_request_completion {}", item);
        try {
            final Path file = operations.reverse(item.itemIdentifier());
            try {
                if(null != baseVersion) {
                    // An item never synced before skips the version comparison.
                    if(baseVersion.contentVersion().equals(NSFileProviderItemVersion.beforeFirstSyncComponent())) {
                        // Content not synced before
                        log.warn("Modify file {} not in sync before", file);
                    }
                    else {
                        final NSFileProviderItemVersion currentVersion = converter.toFileProviderVersion(file);
                        // A version mismatch is only logged; the modification still goes ahead.
                        if(!currentVersion.equals(baseVersion)) {
                            log.warn("Requested version {} does not match current {}", baseVersion, currentVersion);
                        }
                    }
                }
                // Changed fields are directly mapped to the corresponding values of the enumeration NSFileProviderItemFields
                if((changedFields & NSFileProviderItemFields.NSFileProviderItemContents) == NSFileProviderItemFields.NSFileProviderItemContents) {
                    log.debug("Changed field NSFileProviderItemContents set for {}", file);
                    // Content changes need a bookmark; without one the method falls through to the
                    // metadata field handling below.
                    if(null != bookmark) {
                        final Path target;
                        // Changed fields are directly mapped to the corresponding values of the enumeration NSFileProviderItemFields
                        if((changedFields & NSFileProviderItemFields.NSFileProviderItemFilename) == NSFileProviderItemFields.NSFileProviderItemFilename
                                || (changedFields & NSFileProviderItemFields.NSFileProviderItemParentItemIdentifier) == NSFileProviderItemFields.NSFileProviderItemParentItemIdentifier) {
                            log.debug("Changed fields NSFileProviderItemFilename|NSFileProviderItemParentItemIdentifier set with contents for {}", file);
                            final Path parent;
                            try {
                                // A parent that no longer resolves fails with an error for the
                                // parent identifier.
                                parent = operations.reverse(item.parentItemIdentifier());
                            }
                            catch(NotfoundException e) {
                                completion.finish(null, errors.toError(Operation.write, item.parentItemIdentifier(), e));
                                return NSProgress.discreteProgressWithTotalUnitCount(0);
                            }
                            // The target keeps the file's type and takes the new name under the
                            // resolved parent.
                            target = new Path(parent, item.filename(), file.getType());
                            // The rename is skipped when the predicate says the target name
                            // matches the current file.
                            if(!new FilenameMatchPathPredicate(file).test(target)) {
                                operations.rename(file, target);
                            }
                        }
                        else {
                            target = file;
                        }
                        // Resolved after a possible rename, so the upload goes to the target path.
                        final Local local = resolve(bookmark);
                        log.debug("Read from {} for modified item {}", local, item);
                        final FileProviderStreamCancelation cancel = new FileProviderStreamCancelation(target, completion);
                        final NSProgress monitor = progressFor(local.attributes().getSize(), cancel);
                        final Application application = toApplication(request);
                        // As in create, a not found failure is reported for the target's parent
                        // identifier.
                        final StreamProgress progress = new FileProviderCloseStreamProgress(new FileProviderUploadStreamProgress(target, item.itemIdentifier(), local, completion, cancel, monitor) {
                            @Override
                            protected NSFileProviderError toError(final String itemIdentifier, final BackgroundException failure) throws ConnectionCanceledException {
                                if(failure instanceof NotfoundException) {
                                    // Return error for parent and abort this transfer
                                    log.warn("Return error {} for parent folder of {}", failure, target);
                                    return super.toError(fileid.getOrCreate(target.getParent()), failure);
                                }
                                return super.toError(itemIdentifier, failure);
                            }
                        }, target);
                        // Dates and permissions are stored as metadata for the item's identifier
                        // rather than set remotely, each gated by its preference.
                        if(preferences.getBoolean("fs.setattr.mtime")) {
                            if((changedFields & NSFileProviderItemFields.NSFileProviderItemCreationDate) == NSFileProviderItemFields.NSFileProviderItemCreationDate) {
                                final Long ctime = toMillis(item.creationDate());
                                if(ctime != null) {
                                    log.debug("Set creation date {} for {}", ctime, target);
                                    metadata.write(item.itemIdentifier(), MetadataStorage.Key.creationdate, MetadataStorage.Key.creationdate.toDictionary(ctime.longValue()));
                                }
                            }
                        }
                        if(preferences.getBoolean("fs.setattr.mtime")) {
                            if((changedFields & NSFileProviderItemFields.NSFileProviderItemContentModificationDate) == NSFileProviderItemFields.NSFileProviderItemContentModificationDate) {
                                final Long mtime = toMillis(item.contentModificationDate());
                                if(mtime != null) {
                                    log.debug("Set modified date {} for {}", mtime, target);
                                    metadata.write(item.itemIdentifier(), MetadataStorage.Key.modificationdate, MetadataStorage.Key.modificationdate.toDictionary(mtime.longValue()));
                                }
                            }
                        }
                        if(preferences.getBoolean("fs.setattr.chmod")) {
                            if((changedFields & NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) == NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) {
                                final Permission permission = toPermission(item.fileSystemFlags(), target);
                                if(!Permission.EMPTY.equals(permission)) {
                                    log.debug("Set permission {} for {}", permission, target);
                                    metadata.write(item.itemIdentifier(), MetadataStorage.Key.permission, MetadataStorage.Key.permission.toDictionary(permission));
                                }
                            }
                        }
                        // Open for writing with the length of the local file
                        operations.open(target,
                                EnumSet.of(FilesystemCallbacks.Mode.write), local.attributes().getSize(), application);
                        // The target is opened for writing with the local file's length just
                        // before this upload; the completion comes later from the upload wrapper.
                        operations.write(target, local, application, progress, cancel, new RateLimiterStreamListener(
                                new FileProviderBytecountStreamListener(item.itemIdentifier(), monitor)));
                        log.debug("Return monitor {} for file {}", monitor, target);
                        return monitor;
                    }
                    else {
                        // A missing bookmark is only logged, and the other field blocks still run.
                        log.warn("Ignore missing bookmark for modified item {}", item);
                    }
                }
                // Changed fields are directly mapped to the corresponding values of the enumeration NSFileProviderItemFields
                if((changedFields & NSFileProviderItemFields.NSFileProviderItemFilename) == NSFileProviderItemFields.NSFileProviderItemFilename
                        || (changedFields & NSFileProviderItemFields.NSFileProviderItemParentItemIdentifier) == NSFileProviderItemFields.NSFileProviderItemParentItemIdentifier) {
                    // A rename without content returns right after renaming, so the date and flag
                    // blocks below run only when neither name nor parent changed.
                    log.debug("Changed field NSFileProviderItemFilename|NSFileProviderItemParentItemIdentifier set for {}", file);
                    final Path parent;
                    try {
                        parent = operations.reverse(item.parentItemIdentifier());
                    }
                    catch(NotfoundException e) {
                        completion.finish(null, errors.toError(Operation.write, item.parentItemIdentifier(), e));
                        return NSProgress.discreteProgressWithTotalUnitCount(0);
                    }
                    // Built from the parent identifier and filename the system now reports for the
                    // item.
                    final Path target = new Path(parent, item.filename(), file.getType());
                    // The may already exist option is only logged; the rename proceeds either way.
                    if((options & NSFileProviderModifyItemOptions.NSFileProviderModifyItemMayAlreadyExist) == NSFileProviderModifyItemOptions.NSFileProviderModifyItemMayAlreadyExist) {
                        log.warn("Moving {} to {} where it may refer to an item that already exists", file, target);
                    }
                    // A target that matches the current name completes with the item's current
                    // attributes without renaming.
                    if(new FilenameMatchPathPredicate(file).test(target)) {
                        log.warn("Skip renaming file {} to {}", file, target);
                        completion.finish(converter.toFileProviderItem(target.withAttributes(operations.getattr(target)), item.itemIdentifier()), null);
                        return NSProgress.discreteProgressWithTotalUnitCount(0);
                    }
                    // After the rename the item keeps its identifier and is reported at the new
                    // path.
                    operations.rename(file, target);
                    completion.finish(converter.toFileProviderItem(target.withAttributes(operations.getattr(target)), item.itemIdentifier()), null);
                    return NSProgress.discreteProgressWithTotalUnitCount(0);
                }
                // Only the dates whose field is set are passed; the other arguments are null, and
                // the last used date is never changed here.
                if((changedFields & NSFileProviderItemFields.NSFileProviderItemCreationDate) == NSFileProviderItemFields.NSFileProviderItemCreationDate
                        || (changedFields & NSFileProviderItemFields.NSFileProviderItemContentModificationDate) == NSFileProviderItemFields.NSFileProviderItemContentModificationDate) {
                    log.debug("Changed field NSFileProviderItemCreationDate|NSFileProviderItemContentModificationDate set for {}", file);

                    operations.setattr(file,
                            (changedFields & NSFileProviderItemFields.NSFileProviderItemCreationDate) == NSFileProviderItemFields.NSFileProviderItemCreationDate ? toMillis(item.creationDate()) : null,
                            (changedFields & NSFileProviderItemFields.NSFileProviderItemContentModificationDate) == NSFileProviderItemFields.NSFileProviderItemContentModificationDate ? toMillis(item.contentModificationDate()) : null,
                            null
                    );
                }
                // Changed fields are directly mapped to the corresponding values of the enumeration NSFileProviderItemFields
                if((changedFields & NSFileProviderItemFields.NSFileProviderItemTagData) == NSFileProviderItemFields.NSFileProviderItemTagData) {
                    log.warn("NSFileProviderItemTagData not supported");
                }
                // Changed fields are directly mapped to the corresponding values of the enumeration NSFileProviderItemFields
                if((changedFields & NSFileProviderItemFields.NSFileProviderItemFavoriteRank) == NSFileProviderItemFields.NSFileProviderItemFavoriteRank) {
                    log.warn("NSFileProviderItemFavoriteRank not supported");
                }
                // Changed fields are directly mapped to the corresponding values of the enumeration NSFileProviderItemFields
                if((changedFields & NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) == NSFileProviderItemFields.NSFileProviderItemFileSystemFlags) {
                    // Only the user bits change; EMPTY from toPermission means nothing to set.
                    final Permission permission = toPermission(item.fileSystemFlags(), file);
                    if(!Permission.EMPTY.equals(permission)) {
                        operations.setattr(file, permission);
                    }
                }
                // Changed fields are directly mapped to the corresponding values of the enumeration NSFileProviderItemFields
                if((changedFields & NSFileProviderItemFields.NSFileProviderItemExtendedAttributes) == NSFileProviderItemFields.NSFileProviderItemExtendedAttributes) {
                    log.warn("NSFileProviderItemExtendedAttributes not supported");
                }
                // Completes with attributes read after all field changes.
                completion.finish(converter.toFileProviderItem(file.withAttributes(operations.getattr(file)), item.itemIdentifier()), null);
                return NSProgress.discreteProgressWithTotalUnitCount(0);
            }
            catch(SyncOperationExcludeException e) {
                // An excluded file fails with the mapped error.
                log.warn("Sync exclude {} for file {}", e, file);
                completion.finish(null, errors.toError(Operation.write, item.itemIdentifier(), e));
                return NSProgress.discreteProgressWithTotalUnitCount(0);
            }
            catch(SyncOperationCanceledException e) {
                // Return item in conflict
                log.warn("Sync conflict {} for file {}", e, item);
                // A conflict completes with the current item instead of an error.
                completion.finish(converter.toFileProviderItem(file), null);
                return NSProgress.discreteProgressWithTotalUnitCount(0);
            }
        }
        catch(BackgroundException e) {
            // Failures outside the inner handlers, including a failed reverse, are mapped as write
            // errors.
            completion.finish(null,
                    errors.toError(Operation.write, item.itemIdentifier(), e)
            );
            return NSProgress.discreteProgressWithTotalUnitCount(0);
        }
    }

    @Override
    public void deleteItemWith_baseVersion_options_request_completion(final String itemIdentifier, final NSFileProviderItemVersion requestedVersion, final int options, final NSFileProviderRequest request,
                                                                 final InternalFileProviderCompletion callback) {
        log.info("deleteItemWith_baseVersion_options_request_completion {}", itemIdentifier);

        // The native callback is cast to the interface before use.
        final InternalFileProviderCompletion completion = Rococoa.cast(callback, InternalFileProviderCompletion.class);
        try {
            final Path file = operations.reverse(itemIdentifier);
            // A version mismatch is only logged; deletion is attempted anyway.
            final NSFileProviderItemVersion currentVersion = converter.toFileProviderVersion(file);
            if(null != requestedVersion && !currentVersion.equals(requestedVersion)) {
                log.warn("Requested version {} does not match current {}", requestedVersion, currentVersion);
            }
            try {
                try {
                    // The recursive option decides whether a non empty directory is deleted with
                    // its contents.
                    operations.delete(file, (options & NSFileProviderDeleteItemOptions.NSFileProviderDeleteItemRecursive) == NSFileProviderDeleteItemOptions.NSFileProviderDeleteItemRecursive);
                    completion.finish(null, null);
                }
                catch(AccessDeniedException | UnsupportedException e) {
                    // Return item with deletion rejected error (-1006)
                    try {
                        // Denied or unsupported deletes return the item with online attributes and
                        // the deletion rejected error, so it stays visible.
                        completion.finish(converter.toFileProviderItem(Operation.delete,
                                        file.withAttributes(operations.getattr(file, FilesystemCallbacks.Flags.online)), itemIdentifier, e),
                                NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorDeletionRejected));
                    }
                    catch(BackgroundException noaccess) {
                        // When the online attributes cannot be read either, the path as resolved
                        // is returned with the same error.
                        completion.finish(converter.toFileProviderItem(Operation.delete,
                                        file, itemIdentifier, e),
                                NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorDeletionRejected));
                    }
                }
            }
            catch(NotfoundException e) {
                // Return success if item is already deleted
                log.debug("Complete with success for deletion of file {} after failure {}", file, e);
                // An item already gone counts as deleted, so deletion succeeds.
                completion.finish(null, null);
            }
        }
        catch(BackgroundException e) {
            // Includes not found from reverse, which is outside the inner handler and is mapped as
            // an error.
            completion.finish(null, errors.toError(Operation.delete, itemIdentifier, e));
        }
    }

    @Override
    public void materializedItemsDidChange() {
        // Marks the status busy before any enumeration starts.
        listener.refresh(DirectoryIndexer.Status.busy);

        log.info("Set of materialized items in file provider cache did change");
        try {
            // Failing to find the manager is only logged and skips enumeration.
            final CallbackFileProviderManager manager = provider.find();
            final NSFileProviderEnumerator enumerator = manager.enumeratorForMaterializedItems();
            // Continue from last saved anchor
            final NSDictionary dict = metadata.read("NSFileProviderRootContainerItemIdentifier", MetadataStorage.Key.fp_anchor_materialized);
            final NSData anchor;
            // The anchor is stored under the root container as base64 text; without a saved entry
            // null is passed.
            if(dict != null) {
                anchor = NSData.dataWithBase64EncodedString(dict.objectForKey(MetadataStorage.Key.fp_anchor_materialized.name()).toString());
            }
            else {
                anchor = null;
            }
            log.debug("Enumerate changes from anchor {}", anchor);
            // The observer is passed by its native id; saving the next anchor is left to the
            // observer.
            enumerator.enumerateChangesForObserver_fromSyncAnchor(materialization.id(), anchor);
        }
        catch(BackgroundException e) {
            log.warn("Ignore failure {} obtaining manager", e.toString());
        }
    }

    @Override
    public void pendingItemsDidChange() {
        listener.refresh(DirectoryIndexer.Status.busy);

        log.info("Set of pending items in file provider cache did change");
        try {
            final CallbackFileProviderManager manager = provider.find();
            final NSFileProviderPendingSetEnumerator enumerator = manager.enumeratorForPendingItems();
            // Continue from last saved anchor
            final NSDictionary dict = metadata.read("NSFileProviderRootContainerItemIdentifier", MetadataStorage.Key.fp_anchor_pending);
            final NSData anchor;
            if(dict != null) {
                anchor = NSData.dataWithBase64EncodedString(dict.objectForKey(MetadataStorage.Key.fp_anchor_pending.name()).toString());
            }
            else {
                anchor = null;
            }
            log.debug("Enumerate pending items from anchor {}", anchor);
            // The saved anchor is passed as the starting page of the pending items enumeration.
            enumerator.enumerateItemsForObserver_startingAtPage(changes.id(), anchor);
        }
        catch(BackgroundException e) {
            log.warn("Ignore failure {} obtaining manager", e.toString());
        }
    }

    @Override
    public NSFileProviderError performActionWith_onItemsWithIdentifiers(String actionIdentifier, NSArray itemIdentifiers) {
        log.info("performActionWith_onItemsWithIdentifiers {}", actionIdentifier);
        // Materialize fetches the listing of each selected item through the indexer and requests
        // downloads through the provider.
        if(String.format("%s.fileprovider.action.materialize", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            // download action
            NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            NSObject i;
            // Items are handled in order; the first failure returns its error and the rest are not
            // processed.
            while((i = enumerator.nextObject()) != null) {
                // Download directory listing
                NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    final DirectoryIndexer indexer = operations.getIndexer();
                    // The download submitter is wrapped so the mount status is considered, and the
                    // user action kind is passed to the indexer callback.
                    indexer.cache(selected, new MountStatusQueueReadSubmitter(operations,
                                    new FileProviderDownloadRequestSubmitter(provider,
                                            fileid, callbacks)),
                            callbacks, new DefaultIndexerCallback(indexer, new DisabledReloadService(), DirectoryIndexer.Action.user));
                }
                catch(BackgroundException e) {
                    // Mapped as a read error for the failing identifier.
                    return errors.toError(Operation.read, itemIdentifier.toString(), e);
                }
            }
            return null;
        }
        // Evict purges the cached listing for each selected item through the indexer.
        if(String.format("%s.fileprovider.action.evict", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            // evict action
            NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            NSObject i;
            while((i = enumerator.nextObject()) != null) {
                // Purge directory listing
                NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    Path selected = operations.reverse(itemIdentifier.toString());
                    final DirectoryIndexer indexer = operations.getIndexer();
                    // Purge goes through the shared callbacks so the provider is informed of the
                    // evicted items.
                    indexer.purge(selected, callbacks);
                }
                catch(BackgroundException e) {
                    return errors.toError(Operation.purge, itemIdentifier.toString(), e);
                }
            }
            // Null signals success for all selected items.
            return null;
        }
        // Handle custom actions
        return action.performActionWith_onItemsWithIdentifiers(actionIdentifier, itemIdentifiers);
    }

    /**
     * Java view of the native completion object passed in by the extension.
     */
    public static abstract class InternalFileProviderCompletion extends NSObject implements FileProviderCompletionCallback {
    }

    /**
     * Java view of the native enumerator context used for item listings.
     */
    public static abstract class InternalFileProviderEnumeratorContext extends NSObject implements FileProviderEnumeratorContext {
    }

    /**
     * Java view of the native context used for change enumeration.
     */
    public static abstract class InternalFileProviderChangesContext extends NSObject implements FileProviderChangesContext {
    }

    /**
     * Native item class created at runtime, used to answer with bare items such as the working set
     * container.
     */
    public static abstract class InternalFileProviderItem extends NSFileProviderItem {

        public interface _Class extends ObjCClass {
            InternalFileProviderItem alloc();
        }

        /**
         * The native class is looked up by name once when the class loads.
         */
        private static final _Class CLASS = Rococoa.createClass("InternalFileProviderItem",
                _Class.class);

        /**
         * Allocates, initializes and sets the identifier; the other properties stay unset.
         */
        public static InternalFileProviderItem create(final String itemIdentifier) {
            return CLASS.alloc().init().withItemIdentifier(itemIdentifier);
        }

        /**
         * Maps to the native initializer.
         */
        public abstract InternalFileProviderItem init();

        public InternalFileProviderItem withItemIdentifier(final String itemIdentifier) {
            this.setItemIdentifier(itemIdentifier);
            return this;
        }

        public InternalFileProviderItem withContentType(final NSFileProviderItem.UTType type) {
            this.setContentType(type);
            return this;
        }
    }

    /**
     * finish logs and delegates to finish_error, so callers can log uniformly.
     */
    public interface FileProviderCompletionCallback {
        Logger log = LogManager.getLogger(FileProviderCompletionCallback.class.getName());

        void finish_error(final InternalFileProviderItem item, final NSFileProviderError error);

        /**
         * An error is logged at error level and a success at debug level before the native
         * callback runs.
         */
        default void finish(final InternalFileProviderItem item, final NSFileProviderError error) {
            if(null != error) {
                log.error("Return error {} with item {}", error, item);
            }
            else {
                log.debug("Return item {}", item);
            }
            this.finish_error(item, error);
        }
    }

    /**
     * The bookmark bytes are base64 encoded for the alias resolver, and the resolved path becomes
     * a Local.
     */
    private static Local resolve(NSData bookmark) throws BackgroundException {
        return LocalFactory.get(new AliasFilesystemBookmarkResolver().resolve(bookmark.base64Encoding()).path());
    }

    /**
     * Maps byte counts to the progress; completed units are the running totals, not deltas. Two
     * receives of 4096 bytes set 4096 then 8192.
     */
    private static class FileProviderBytecountStreamListener extends BytecountStreamListener {
        private static final Logger log = LogManager.getLogger(FileProviderBytecountStreamListener.class.getName());

        private final String itemIdentifier;
        private final NSProgress monitor;

        public FileProviderBytecountStreamListener(String itemIdentifier, NSProgress monitor) {
            this.itemIdentifier = itemIdentifier;
            this.monitor = monitor;
        }

        @Override
        public void recv(final long bytes) {
            // The parent updates the running total before it is read below.
            super.recv(bytes);
            long recv = this.getRecv();
            log.debug("Set completed count {} for {}", recv, itemIdentifier);
            monitor.setCompletedUnitCount(recv);
        }

        @Override
        public void sent(final long bytes) {
            super.sent(bytes);
            long sent = this.getSent();
            log.debug("Set completed count {} for {}", sent, itemIdentifier);
            monitor.setCompletedUnitCount(sent);
        }
    }

    /**
     * Logging wrapper around the stream progress; completion and failure go to the wrapped
     * progress unchanged.
     */
    private static final class FileProviderCloseStreamProgress implements StreamProgress {
        private static final Logger log = LogManager.getLogger(FileProviderCloseStreamProgress.class.getName());

        private final StreamProgress proxy;
        private final Path file;

        private FileProviderCloseStreamProgress(final StreamProgress proxy, final Path file) {
            this.proxy = proxy;
            this.file = file;
        }

        @Override
        public StreamProgress setComplete() {
            log.debug("Completed file {}", file);
            proxy.setComplete();
            return this;
        }

        @Override
        public StreamProgress setFailure(final BackgroundException failure) {
            log.debug("Failure {} for file {}", failure, file);
            proxy.setFailure(failure);
            return this;
        }
    }

    /**
     * Download wrapper; errors are mapped as read operations.
     */
    private class FileProviderDownloadStreamProgress extends FileProviderStreamProgress {
        public FileProviderDownloadStreamProgress(final Path file, final String itemIdentifier,
                                                  final Local local,
                                                  final FileProviderCompletionCallback completion,
                                                  final FileProviderStreamCancelation cancel,
                                                  final NSProgress progress) {
            super(Operation.read, file, itemIdentifier, local, completion, cancel, progress);
        }
    }

    /**
     * Upload wrapper; errors are mapped as write operations.
     */
    private class FileProviderUploadStreamProgress extends FileProviderStreamProgress {
        public FileProviderUploadStreamProgress(final Path file, final String itemIdentifier,
                                                final Local local,
                                                final FileProviderCompletionCallback completion,
                                                final FileProviderStreamCancelation cancel,
                                                final NSProgress progress) {
            super(Operation.write, file, itemIdentifier, local, completion, cancel, progress);
        }
    }

    /**
     * Reports the end of a transfer to the completion; once the shared cancelation flag is set,
     * later completion or failure calls skip the callback.
     */
    private abstract class FileProviderStreamProgress implements StreamProgress {
        private final Logger log = LogManager.getLogger(FileProviderStreamProgress.class.getName());

        private final Operation operation;
        private final Path file;
        private final String itemIdentifier;
        private final Local local;
        private final FileProviderCompletionCallback completion;
        private final FileProviderStreamCancelation cancel;
        private final NSProgress progress;

        public FileProviderStreamProgress(final Operation operation, final Path file, final String itemIdentifier,
                                          final Local local,
                                          final FileProviderCompletionCallback completion,
                                          final FileProviderStreamCancelation cancel,
                                          final NSProgress progress) {
            this.operation = operation;
            this.file = file;
            this.itemIdentifier = itemIdentifier;
            log.debug("Resolved {} for file {}", itemIdentifier, file);
            this.local = local;
            this.completion = completion;
            this.cancel = cancel;
            this.progress = progress;
        }

        @Override
        public StreamProgress setComplete() {
            try {
                // A prior cancelation throws here and skips the callback entirely; otherwise the
                // flag is set at once so a later failure or cancelation does not complete again.
                cancel.validate();
                cancel.cancel();
                log.debug("Unpublish progress {} for {}", progress, file);
                progress.unpublish();
                try {
                    // Synced
                    final PathAttributes attr = operations.getattr(file);
                    // The item is rebuilt from attributes read after the transfer and marked
                    // synced.
                    final InternalFileProviderItem item = converter.toFileProviderItem(
                            file.withAttributes(attr), itemIdentifier,
                            new FileStatusService.Status(FileStatusService.SyncState.synced));
                    log.debug("Return item {} in completion handler for file {}", item, file);
                    completion.finish(item, null);
                }
                catch(BackgroundException e) {
                    log.warn("Failure {} retrieving metadata from cache after write for {}", e, file);
                    // When the attributes cannot be read the completion receives the mapped error.
                    completion.finish(null, errors.toError(itemIdentifier, e));
                }
            }
            catch(ConnectionCanceledException e) {
                log.warn("Skip completion handler for {} with already canceled operation", file);
            }
            return this;
        }

        @Override
        public StreamProgress setFailure(final BackgroundException failure) {
            try {
                log.warn("Handle failure {}", failure.toString());
                NSFileProviderError error = this.toError(itemIdentifier, failure);
                log.debug("Resolved error {}", error);
                // A null mapped error means the failure is not meant to reach the system as an
                // error; what is returned then depends on the operation.
                if(null == error) {
                    log.warn("Ignore failure {} in completion handler for {}", failure, file);
                    switch(operation) {
                        case read:
                            log.warn("Return error {} for {}", NSFileProviderError.NSFileProviderErrorCannotSynchronize, itemIdentifier);
                            // For a download the system still needs an answer, so it gets the
                            // cannot synchronize error.
                            completion.finish(null, NSFileProviderError.errorWithCode(NSFileProviderError.NSFileProviderErrorCannotSynchronize));
                            return this;
                        // For an upload the item is returned without an error after this switch;
                        // any other operation returns without completing.
                        case write:
                            break;
                        default:
                            return this;
                    }
                    log.warn("Ignore error {} for {}", failure, itemIdentifier);
                    completion.finish(converter.toFileProviderItem(file, itemIdentifier), null);
                }
                else {
                    // Item in error state
                    final FileStatusService.Status status = new FileStatusService.Status(FileStatusService.SyncState.error, new SerializableOperationException(
                            new SerializableOperation(Operation.write, local, file), failure));
                    // The item carries an error status that records the failure.
                    final InternalFileProviderItem item = converter.toFileProviderItem(file, itemIdentifier, status);
                    log.debug("Handle error code {}", error.code());
                    // These three codes are shown as an error status on the item instead of as a
                    // failed operation.
                    switch(error.code().intValue()) {
                        case NSFileProviderError.NSFileProviderErrorCannotSynchronize:
                        case NSFileProviderError.NSFileProviderErrorInsufficientQuota:
                        case NSFileProviderError.NSFileReadNoPermissionError:
                            // Return item with error status instead of error
                            log.debug("Return item {} with error status {} in completion handler for file {}", item, status, file);
                            completion.finish(item, null);
                            break;
                        default:
                            log.debug("Return error {} for item {} in completion handler for file {}", error, item, file);
                            // All other codes return the item together with the error.
                            completion.finish(item, error);
                            break;
                    }
                }
            }
            catch(ConnectionCanceledException e) {
                log.warn("Skip completion handler for {} with already canceled operation", file);
            }
            return this;
        }

        /**
         * Sets the cancelation flag and unpublishes the progress before mapping; throws when
         * already canceled so the caller skips the completion.
         */
        protected NSFileProviderError toError(final String itemIdentifier, final BackgroundException failure) throws ConnectionCanceledException {
            cancel.validate();
            cancel.cancel();
            progress.unpublish();
            final NSFileProviderError error = errors.toError(operation, itemIdentifier, failure);
            log.warn("Return error {} from failure {} for item identifier {}", error, failure, itemIdentifier);
            return error;
        }
    }

    /**
     * Shared between the NSProgress cancellation handler, the transfer streams and the stream
     * progress wrappers, all via one atomic flag.
     */
    private static final class FileProviderStreamCancelation extends Proxy implements FileProviderCompletionCallback, StreamCancelation {
        private static final Logger log = LogManager.getLogger(FileProviderStreamCancelation.class.getName());

        private final AtomicBoolean canceled = new AtomicBoolean();
        private final Path file;
        private final FileProviderCompletionCallback proxy;

        public FileProviderStreamCancelation(final Path file, final FileProviderCompletionCallback proxy) {
            this.file = file;
            this.proxy = proxy;
        }

        @Override
        public void finish_error(final InternalFileProviderItem item, final NSFileProviderError error) {
            this.cancel();
            log.warn("Run completion handler with error {} for {}", error, file);
            proxy.finish_error(null, error);
        }

        @Override
        public void validate() throws ConnectionCanceledException {
            if(canceled.get()) {
                log.warn("Throw cancelation for {}", file);
                throw new TransferStatusCanceledException();
            }
        }

        public void cancel() {
            canceled.set(true);
        }
    }

    /**
     * Submitter for working set listings: each file read updates the cache, is reported as
     * updated, and has its pending working set entry cleared.
     */
    private static final class FileProviderChangesContextUpdater implements QueueReadSubmitter {
        private static final Logger log = LogManager.getLogger(FileProviderChangesContextUpdater.class.getName());

        private final CacheAttributesCallback callbacks;
        private final FileProviderItemConverter converter;
        private final FileProviderChangesContext context;
        private final FileidMapper<String> fileid;
        private final FileProviderWorkingSet workingset;

        public FileProviderChangesContextUpdater(final CacheAttributesCallback callbacks, final FileProviderItemConverter converter, final FileProviderChangesContext context, final FileidMapper<String> fileid, final FileProviderWorkingSet workingset) {
            this.callbacks = callbacks;
            this.converter = converter;
            this.context = context;
            this.fileid = fileid;
            this.workingset = workingset;
        }

        /**
         * Maps the path to an identifier, creating one when needed, so the update and the cancel
         * refer to the same item.
         */
        public boolean read(final Local local, final Path file) throws BackgroundException {
            final String itemIdentifier = fileid.getOrCreate(file);
            // Update cache attributes
            callbacks.setattr(file, file.attributes(), true);
            log.debug("Notify for updated file {} with item identifier {}", file, itemIdentifier);
            context.updated(converter.toFileProviderItem(file));
            workingset.cancel(itemIdentifier);
            return false;
        }
    }

    /**
     * Submitter for placeholder listings: each file read updates the cache and is added to the
     * enumeration page.
     */
    private static final class FileProviderEnumeratorContextUpdater implements QueueReadSubmitter {
        private static final Logger log = LogManager.getLogger(FileProviderEnumeratorContextUpdater.class.getName());

        private final CacheAttributesCallback callbacks;
        private final FileProviderItemConverter converter;
        private final FileProviderEnumeratorContext context;
        private final FileidMapper<String> fileid;

        public FileProviderEnumeratorContextUpdater(final CacheAttributesCallback callbacks, final FileProviderItemConverter converter, final FileProviderEnumeratorContext context, final FileidMapper<String> fileid) {
            this.callbacks = callbacks;
            this.converter = converter;
            this.context = context;
            this.fileid = fileid;
        }

        /**
         * The item is added without counting against pageSize here; page limits come from cleanup.
         */
        public boolean read(final Local local, final Path file) throws BackgroundException {
            final String itemIdentifier = fileid.getOrCreate(file);
            // Update cache attributes
            callbacks.setattr(file, file.attributes(), true);
            log.debug("Notify for updated file {} with item identifier {}", file, itemIdentifier);
            context.addItem(converter.toFileProviderItem(file));
            return false;
        }
    }

    /**
     * Shared finder used to describe the requesting executable.
     */
    private static final ApplicationFinder applicationFinder = ApplicationFinderFactory.get();

    /**
     * Finder requests map to the Finder application, and missing executables or the file provider
     * daemon itself map to notfound.
     */
    private static Application toApplication(NSFileProviderRequest request) {
        if(request.isFileViewerRequest()) {
            // Opened in Finder
            return new Application("com.apple.finder");
        }
        // Requests without an executable have no known application.
        final NSURL url = request.requestingExecutable();
        if(null == url) {
            return Application.notfound;
        }
        final Application description = applicationFinder.getDescription(url.path());
        // The daemon that relays requests is not treated as the requesting application.
        if(Objects.equals("fileproviderd", description.getName())) {
            // Default daemon to communicate with the file provider
            return Application.notfound;
        }
        return description;
    }

    /**
     * Convert date to milliseconds
     *
     * @return Timestamp in milliseconds
     */
    private static Long toMillis(NSDate date) {
        if(null == date) {
            return null;
        }
        // Only dates after the epoch are kept. The cast applies before the multiplication, so
        // whole seconds remain: 12.9 seconds give 12000.
        if(date.timeIntervalSince1970() > 0) {
            return (long) date.timeIntervalSince1970() * 1000L;
        }
        return null;
    }

    /**
     * Uses the current permission from cached attributes as the base for the new user bits.
     */
    private Permission toPermission(final int fileSystemFlags, final Path file) throws BackgroundException {
        return toPermission(fileSystemFlags, operations.getattr(file).getPermission());
    }

    /**
     * Builds a permission whose user bits follow the flags and whose group, other and special bits
     * are copied from the current value.
     */
    private static Permission toPermission(final int fileSystemFlags, final Permission current) {
        // Without UNIX permissions there is nothing to change, and callers skip setattr on EMPTY.
        if(Permission.EMPTY.equals(current)) {
            // No UNIX permissions
            return Permission.EMPTY;
        }
        Permission.Action user = Permission.Action.none;
        if((fileSystemFlags & NSFileProviderFileSystemFlags.NSFileProviderFileSystemFlagsUserReadable)
                == NSFileProviderFileSystemFlags.NSFileProviderFileSystemFlagsUserReadable) {
            user = user.or(Permission.Action.read);
        }
        if((fileSystemFlags & NSFileProviderFileSystemFlags.NSFileProviderFileSystemFlagsUserWritable)
                == NSFileProviderFileSystemFlags.NSFileProviderFileSystemFlagsUserWritable) {
            user = user.or(Permission.Action.write);
        }
        if((fileSystemFlags & NSFileProviderFileSystemFlags.NSFileProviderFileSystemFlagsUserExecutable)
                == NSFileProviderFileSystemFlags.NSFileProviderFileSystemFlagsUserExecutable) {
            user = user.or(Permission.Action.execute);
        }
        // EMPTY also means the user bits are unchanged. Current rwxr-xr-x with readable and
        // writable flags gives user rw-, so rw-r-xr-x is returned.
        if(user.equals(current.getUser())) {
            return Permission.EMPTY;
        }
        return new StaticPermission(user, current.getGroup(), current.getOther(), current.isSticky(), current.isSetuid(), current.isSetgid());
    }

    /**
     * Adds cleanup to the base mapping when the item no longer exists remotely.
     */
    private final class FileProviderWorkingSetErrorMapper extends FileProviderErrorMapper {
        @Override
        public NSFileProviderError toError(final Operation operation, final String itemIdentifier, final BackgroundException e) {
            // A null mapping from the base class passes through unchanged.
            final NSFileProviderError error = super.toError(operation, itemIdentifier, e);
            if(null == error) {
                return null;
            }
            // No such item
            if(-1005 == error.code().intValue()) {
                // Removes the identifier mapping and queues a deletion, which the next working set
                // change enumeration reports and purges from metadata.
                log.warn("Delete item identifier {}", itemIdentifier);
                try {
                    // Prune the file identifier cache for the item missing remotely
                    fileid.remove(fileid.reverse(itemIdentifier));
                    // Mark deleted to remove from working set
                    workingset.queue(itemIdentifier, ReloadService.Change.deleted);
                }
                catch(NotfoundException ignored) {
                    // Ignore
                }
            }
            // The error is returned even after cleanup, so the caller still fails the request.
            return error;
        }
    }
}
