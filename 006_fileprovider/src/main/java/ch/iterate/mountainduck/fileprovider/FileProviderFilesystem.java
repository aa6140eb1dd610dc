/*
 * Mounts one bookmark as a macOS File Provider domain and handles the extension's interruptions
 * and custom context-menu actions. The constructor builds the shared pieces: a write-behind
 * metadata service, the manager initializer, a working set, layered filesystem operations and a
 * handler chain that the volume service hands to the extension. mount borrows a volume and opens
 * the operations on it. pause and resume disconnect or reconnect the File Provider manager on a
 * single worker thread before suspending or setting up that volume and passing the event on to the
 * operations. unmount drains that thread and releases everything in reverse order.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSEnumerator;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSString;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.DescriptiveUrlBag;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.PasswordCallbackFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.TerminalServiceFactory;
import ch.cyberduck.core.UrlProvider;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.features.CustomActions;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.local.WorkspaceRevealService;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serializer.HostDictionary;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.cyberduck.core.threading.BackgroundExceptionCallable;
import ch.cyberduck.core.threading.NamedThreadFactory;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.cyberduck.core.vault.RegistryVaultLoader;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.fs.ConnectCallback;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.DisabledFilesystemDirectoryGenerations;
import ch.iterate.mountainduck.fs.FIFinderSyncController;
import ch.iterate.mountainduck.fs.FailFastFilesystemOperations;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemLoadVaultWorker;
import ch.iterate.mountainduck.fs.FilesystemLockVaultWorker;
import ch.iterate.mountainduck.fs.FilesystemMountResolver;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.fs.FilesystemOperationsFactory;
import ch.iterate.mountainduck.fs.FilesystemSessionPool;
import ch.iterate.mountainduck.fs.NullFileidMapper;
import ch.iterate.mountainduck.fs.VolumeService;
import ch.iterate.mountainduck.service.BackgroundRevealService;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.service.CopyUrlService;
import ch.iterate.mountainduck.service.CopyUrlServiceFactory;
import ch.iterate.mountainduck.service.DisabledFileBadgeService;
import ch.iterate.mountainduck.service.DisabledReloadService;
import ch.iterate.mountainduck.service.FilesystemOperationsReachability;
import ch.iterate.mountainduck.service.InfoService;
import ch.iterate.mountainduck.service.InfoServiceFactory;
import ch.iterate.mountainduck.service.InvalidatingReloadService;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.service.ShareProviderService;
import ch.iterate.mountainduck.service.ShareProviderServiceFactory;
import ch.iterate.mountainduck.service.VaultService;
import ch.iterate.mountainduck.service.VaultServiceFactory;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.lock.PathLock;
import ch.iterate.mountainduck.sync.lock.ReentrantPathLock;
import ch.iterate.mountainduck.sync.metadata.DefaultMetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.WriteBehindMetadataService;
import ch.iterate.mountainduck.sync.queue.MountStatusQueueReadSubmitter;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;
import ch.iterate.mountainduck.sync.queue.SerializableOperationException;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;
import org.rococoa.Rococoa;

/**
 * Implements Filesystem and both callback interfaces, so custom actions chosen in the Finder and
 * interruptions reported by the volume service both arrive here. The volume service is constructed
 * with this instance as its interruption handler.
 */
public class FileProviderFilesystem implements Filesystem, CustomActionFileProviderHandler, FileProviderVolumeService.InterruptionHandler {
    private static final Logger log = LogManager.getLogger(FileProviderFilesystem.class.getName());

    /**
     * Read at each action dispatch, because every action identifier is built from the current
     * application identifier property. It also holds the flag that turns off the extension prompt.
     */
    private final Preferences preferences
            = PreferencesFactory.get();

    /**
     * Passed to the operations, the delegate, the volume service and every reload service, so all
     * of them reach the File Provider manager of the same domain through find().
     */
    private final FileProviderManagerInitializer provider;

    private final Host bookmark;

    private final ProxyController controller;

    /**
     * Write-behind layer over storage keyed by the bookmark. The same instance is passed to the
     * manager initializer, the working set, the operations and the delegate, so they all see one
     * metadata view.
     */
    private final MetadataService<String> metadata;

    private final FileProviderVolumeService volumes;

    /**
     * One lock instance is handed to both the default operations and the file-provider operations
     * that wrap them, so both layers lock paths against each other.
     */
    private final PathLock<Boolean> directorylock =
            new ReentrantPathLock();

    /**
     * Chain from outside in: executor wrapper, runtime-exception wrapper, then the delegate that
     * calls back into this filesystem and the operations.
     */
    private final CallbackFileProviderHandler handler;

    /**
     * Fail-fast wrapper over the file-provider operations, which in turn wrap the default
     * integrated-mode operations. Actions resolve item identifiers to paths with reverse() and
     * reach the queue, vault registry and session pool through this field.
     */
    private final FilesystemOperations<String> operations;

    /**
     * Built with this filesystem, so it can drive pause and resume on it. It runs only between
     * mount and unmount.
     */
    private final FilesystemOperationsReachability reachability;

    /**
     * Returned by getRevealService and closed during unmount.
     */
    private final BackgroundRevealService reveal;

    /**
     * Null until mount assigns it. The pause and resume tasks and the info action use it, so they
     * rely on mount having run, and unmount refuses to proceed while it is still null.
     */
    private FileProviderVolumeService.FileProviderRoot volume;

    /**
     * A single thread runs the pause and resume tasks one at a time, in the order they are
     * submitted. A resume submitted right after a pause therefore waits for the disconnect and
     * suspend to finish. unmount shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("fileprovider-filesystem"));

    /**
     * Construction order matters: metadata must exist before the initializer and the working set
     * that receive it, the operations must exist before the delegate that receives them, and the
     * handler must exist before the volume service it is given to.
     */
    public FileProviderFilesystem(final ProxyController controller, final Host bookmark, final FilesystemSessionPool pool,
                                  final BackgroundStatusListener listener, final ConnectCallback connect) {
        this.controller = controller;
        this.bookmark = bookmark;
        // The write-behind service wraps the default service, which wraps File Provider storage
        // scoped to this bookmark.
        this.metadata = new WriteBehindMetadataService(new DefaultMetadataService(new FileProviderMetadataStorage(bookmark)));
        this.reachability = new FilesystemOperationsReachability(bookmark, this);
        this.provider = new FileProviderManagerInitializer(bookmark, metadata);
        final FileProviderWorkingSet workingset = new FileProviderWorkingSet(metadata);
        // The inner default operations get disabled directory generations, badges and reloads and
        // a null file id mapper. The File Provider layer around them supplies these concerns
        // through the manager, metadata and working set.
        this.operations = new FailFastFilesystemOperations(new FileProviderFilesystemOperations(controller, FilesystemOperationsFactory.getDefault(
                controller, bookmark, ConnectMode.integrated, new NullFileidMapper(), new DisabledFilesystemDirectoryGenerations(),
                new DisabledFileBadgeService(), new DisabledReloadService(), connect, pool, directorylock, reachability),
                metadata, workingset, directorylock, provider, listener, reachability));
        // Runtime exceptions thrown by the delegate are handled by the middle wrapper instead of
        // reaching the executor wrapper directly.
        this.handler = new ExecutorCallbackFileProviderHandler(bookmark, new RuntimeExceptionCallbackFileProviderHandler(new FileProviderFilesystemDelegate(
                this, provider, operations, metadata, workingset, new FilesystemMountResolver(operations), listener)));
        this.volumes = new FileProviderVolumeService(provider, handler, this);
        this.reveal = new BackgroundRevealService(new WorkspaceRevealService());
    }

    /**
     * Looks up the domain and, if prompting is enabled and the user has not enabled the extension
     * for it, shows an alert offering the extension settings. The alert is not awaited: setup
     * returns this right away whatever the user chooses, and a domain that is already enabled gets
     * no prompt.
     */
    @Override
    public FileProviderFilesystem setup() throws BackgroundException {
        final NSFileProviderDomain domain = provider.find().domain();
        if(preferences.getBoolean("fileprovider.prompt.enable")) {
            if(!domain.userEnabled()) {
                log.warn("Extension is not enabled in settings for domain {}", domain);
                // This local AlertController hides the controller field. In the anonymous callback
                // below, controller means this alert, so isSuppressed reads its suppression
                // checkbox.
                final AlertController controller = new AlertController() {
                    @Override
                    public NSAlert loadAlert() {
                        final NSAlert alert = NSAlert.alert(LocaleFactory.localizedString("Enable Finder Extension", "Disk"),
                                MessageFormat.format(LocaleFactory.localizedString("Open System Preferences to enable the {0} Finder Extension.", "Disk"),
                                        preferences.getProperty("application.name")),
                                LocaleFactory.localizedString("Open System Preferences", "Disk"),
                                null, LocaleFactory.localizedString("Cancel", "Configuration"));
                        // The "Don't ask again" checkbox lets the user switch off the prompt for
                        // later setups.
                        alert.setShowsSuppressionButton(true);
                        alert.suppressionButton().setTitle(LocaleFactory.localizedString("Don't ask again", "Configuration"));
                        alert.setAlertStyle(1);
                        return alert;
                    }
                };
                controller.alert(controller, new SheetCallback() {
                    @Override
                    public void callback(final int returncode) {
                        // The preference is written only when the checkbox is ticked. Cancelling
                        // without it leaves the prompt on, so it returns at the next setup.
                        if(controller.isSuppressed()) {
                            preferences.setProperty("fileprovider.prompt.enable", false);
                        }
                        // A return code of 1 opens the extension management interface. Any other
                        // code does nothing more.
                        if(returncode == 1) {
                            FIFinderSyncController.showExtensionManagementInterface();
                        }
                    }
                });
            }
        }
        return this;
    }

    /**
     * An interrupt reported by the extension becomes a pause with the error cause. Its future is
     * not consulted, so an error-caused pause either disconnects and suspends, invalidates the
     * volume or does nothing, depending on the queue status at that moment.
     */
    @Override
    public void error(final BackgroundException e) {
        log.warn("Pause after interrupt {} from file provider extension", e.toString());
        this.pause(Pause.error);
    }

    /**
     * For causes other than sleep, the queue status chooses the path. If the queue is idle or
     * busy, a task on the executor disconnects the manager, suspends the volume and then pauses
     * the operations, and the task's result is what operations.pause returns. For any other
     * status, only the error cause does something: it invalidates the volume and yields false.
     * Sleep always yields an already completed future of false.
     */
    @Override
    public Future<Boolean> pause(final Pause cause) {
        log.debug("Pause with event {}", cause);
        switch(cause) {
            // Sleep returns at once without touching the manager, the volume or the queue.
            case sleep:
                log.warn("Ignore event {}", cause);
                return ConcurrentUtils.constantFuture(false);
            default:
                switch(operations.getQueue().getStatus()) {
                    case idle:
                    case busy:
                        log.debug("Suspend volume {}", volume);
                        // Example: cause user with a busy queue gives a disconnect with the "Sync
                        // Paused" reason, then volume.suspend(), then operations.pause(user). Any
                        // cause other than user uses the "Disconnected" reason instead.
                        return executor.submit(new BackgroundExceptionCallable<Boolean>() {
                            @Override
                            public Boolean call() throws BackgroundException {
                                final CallbackFileProviderManager manager = provider.find();
                                // The disconnect with the Delete option is awaited through
                                // sync(...).await before the volume is suspended, so suspension
                                // follows the manager's completion call.
                                CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
                                    @Override
                                    public void call(final ID handler) {
                                        log.debug("Disconnect provider {}", manager);
                                        manager.disconnect(cause == Pause.user
                                                ? LocaleFactory.localizedString("Sync Paused", "Disk")
                                                : LocaleFactory.localizedString("Disconnected", "Status"),
                                                NSFileProviderManager.NSFileProviderManagerDisconnectionOptions.Delete, handler);
                                    }
                                }).await(BackgroundActionState.running);
                                log.debug("Suspend volume {}", volume);
                                volume.suspend();
                                try {
                                    // Blocks the executor thread until the operations finish
                                    // pausing. An interrupt restores the thread's flag and
                                    // surfaces as a cancelled connection. A failure is unwrapped:
                                    // a BackgroundException cause is rethrown as is, and any other
                                    // cause is wrapped in a new one.
                                    return operations.pause(cause).get();
                                }
                                catch(InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    throw new ConnectionCanceledException(e);
                                }
                                catch(ExecutionException e) {
                                    final Throwable ae = e.getCause();
                                    Throwables.throwIfInstanceOf(ae, BackgroundException.class);
                                    throw new BackgroundException(ae);
                                }
                            }
                        });
                    // The inner switch has returned in both idle and busy cases, so control
                    // reaches here only for other queue statuses.
                    default:
                        if(cause == Pause.error) {
                            log.warn("Invalidate volume {} for queue status {}", volume, operations.getQueue().getStatus());
                            return executor.submit(new BackgroundExceptionCallable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    // Invalidation runs on the same executor, so it is ordered
                                    // after any suspend or reconnect already queued there.
                                    volume.invalidate();
                                    return false;
                                }
                            });
                        }
                        else {
                            return ConcurrentUtils.constantFuture(false);
                        }
                }
        }
    }

    /**
     * A paused or stopped queue is restarted on the executor: the manager reconnects, the volume
     * is set up again and the operations resume, and the result is theirs. Any other status goes
     * straight to operations.resume on the caller's thread. An automatic resume never restarts a
     * paused queue, so only an explicit cause can undo a user's pause.
     */
    @Override
    public Future<Boolean> resume(final Resume cause) {
        log.debug("Resume with event {}", cause);
        final SyncQueue queue = operations.getQueue();
        switch(queue.getStatus()) {
            case paused:
                // Example: status paused with cause auto returns a completed false. Status paused
                // with cause user has no break here and falls through to the stopped case, which
                // reconnects the manager.
                if(Resume.auto == cause) {
                    log.warn("Skip auto resume for {}", queue);
                    return Futures.immediateFuture(false);
                }
            case stopped:
                // Reconnect file provider manager and set up volume before resuming operations
                return executor.submit(new BackgroundExceptionCallable<Boolean>() {
                    @Override
                    public Boolean call() throws BackgroundException {
                        final CallbackFileProviderManager manager = provider.find();
                        // The reconnect is awaited before volume.setup(), so the volume is
                        // prepared only after the manager reports completion.
                        CallbackFileProviderManager.sync(new CallbackFileProviderManager.CompletionHandlerCallable() {
                            @Override
                            public void call(final ID handler) {
                                log.info("Reconnect to {} for {}", manager, bookmark);
                                manager.reconnect(handler);
                            }
                        }).await(BackgroundActionState.running);
                        log.debug("Resume volume {}", volume);
                        volume.setup();
                        try {
                            // Errors while waiting are handled the same way as in pause: an
                            // interrupt becomes a cancelled connection, and an ExecutionException
                            // cause is rethrown or wrapped as a BackgroundException.
                            return operations.resume(cause).get();
                        }
                        catch(InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new ConnectionCanceledException(e);
                        }
                        catch(ExecutionException e) {
                            final Throwable ae = e.getCause();
                            Throwables.throwIfInstanceOf(ae, BackgroundException.class);
                            throw new BackgroundException(ae);
                        }
                    }
                });
            default:
                // An idle or busy queue needs no reconnect, so the returned future is the
                // operations' own.
                return operations.resume(cause);
        }
    }

    /**
     * Dispatches on the action identifier, which is the application identifier followed by
     * ".fileprovider.action." and a name. Most branches resolve each item identifier to a path in
     * turn and act on it. The first BackgroundException stops the loop and returns an error mapped
     * for that item, and items before it have already been handled. A null result means success.
     * Any identifier not matched here is tried against the session's CustomActions.
     */
    @Override
    public NSFileProviderError performActionWith_onItemsWithIdentifiers(final String actionIdentifier, final NSArray itemIdentifiers) {
        if(String.format("%s.fileprovider.action.bookmark", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    // Copies the mounted host by serializing and deserializing it. This local
                    // hides the bookmark field, so the changes below touch only the copy.
                    final Host bookmark = new HostDictionary().deserialize(operations.getHost().serialize(SerializerFactory.get()));
                    // The identifier is cleared and the default path is set to the selected item,
                    // so the copy added to the collection opens at that folder without sharing the
                    // mounted bookmark's identifier.
                    bookmark.setUuid(null);
                    bookmark.setDefaultPath(selected.getAbsolute());
                    BookmarkCollection.defaultCollection().add(bookmark);
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
        }
        else if(String.format("%s.fileprovider.action.terminal", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    TerminalServiceFactory.get().open(operations.getHost(), selected);
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
        }
        else if(String.format("%s.fileprovider.action.reload", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path f = operations.reverse(itemIdentifier.toString());
                    // Reloads the item in the mount found for its path, through a reload service
                    // that first invalidates what operations holds for it.
                    new InvalidatingReloadService(operations, new FileProviderReloadService(provider)).reload(f,
                            new FilesystemMountResolver(operations).resolve(f));
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
        }
        else if(String.format("%s.fileprovider.action.retry", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    final FileStatusService.Status status = operations.getStatus(selected);
                    final Set<SerializableOperationException> failures = status.getExceptions();
                    // Items with no recorded failure are skipped, so retrying a healthy file does
                    // nothing.
                    if(failures.isEmpty()) {
                        // No failed operation for file
                        continue;
                    }
                    // Resume before resubmitting failed operations
                    this.resume(Resume.user);
                    for(SerializableOperationException failure : failures) {
                        final SerializableOperation operation = failure.getOperation();
                        // Reads and writes are handed back to the File Provider download and
                        // upload submitters. Every other kind of operation goes back onto the sync
                        // queue unchanged.
                        switch(operation.getOperation()) {
                            case read:
                                // Retry failed downloads
                                final CacheCallbacks cache = operations.getCacheCallbacks();
                                new MountStatusQueueReadSubmitter(
                                        operations,
                                        new FileProviderDownloadRequestSubmitter(provider, operations.getFileidMapper(), cache))
                                        .read(operation.getLocal(), operation.getRemote());
                                break;
                            case write:
                                // Retry failed uploads
                                new FileProviderUploadSubmitter(provider, operations.getFileidMapper()).write(operation.getLocal(), operation.getRemote());
                                break;
                            default:
                                // Resubmit
                                final SyncQueue queue = operations.getQueue();
                                log.info("Resubmit failed operation {} to queue {}", operation, queue);
                                queue.submit(operation);
                                break;
                        }
                    }
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
        }
        else if(String.format("%s.fileprovider.action.info", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            // Unlike the other branches, every item is resolved first. If any identifier fails,
            // its mapped error is returned and no window opens.
            final InfoService info = InfoServiceFactory.get(controller);
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            final List<Path> selected = new ArrayList<>();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    selected.add(operations.reverse(itemIdentifier.toString()));
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
            // An empty item list gives an unsupported-feature error instead of an empty info
            // window.
            if(selected.isEmpty()) {
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFeatureUnsupportedError);
            }
            // The callback reloads each file the info window reports as changed, using an
            // invalidating reload in its resolved mount.
            info.open(this, selected, new InfoService.Reload() {
                @Override
                public void reload(final List<Path> files) {
                    for(Path f : files) {
                        new InvalidatingReloadService(operations, new FileProviderReloadService(provider)).reload(f,
                                new FilesystemMountResolver(operations).resolve(f));
                    }
                }
            });
        }
        else if(String.format("%s.fileprovider.action.downloadshare", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    final ShareProviderService service = ShareProviderServiceFactory.get(controller);
                    service.download(this, selected);
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
        }
        else if(String.format("%s.fileprovider.action.uploadshare", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    final ShareProviderService service = ShareProviderServiceFactory.get(controller);
                    service.upload(this, selected);
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
        }
        else if(String.format("%s.fileprovider.action.copyurl", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    // This local UrlProvider hides the provider field for the rest of the block.
                    final UrlProvider provider = operations.getFeature(UrlProvider.class);
                    final DescriptiveUrlBag list;
                    // When set, the filter property must exactly match the name of a
                    // DescriptiveUrl.Type constant, since Enum.valueOf rejects any other text.
                    // When blank, all URLs for the item are offered.
                    if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.url.filter"))) {
                        list = provider.toUrl(selected).filter(DescriptiveUrl.Type.valueOf(preferences.getProperty("nativity.contextmenu.url.filter")));
                    }
                    else {
                        list = provider.toUrl(selected);
                    }
                    final CopyUrlService service = CopyUrlServiceFactory.get(controller);
                    service.open(list);
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
        }
        else if(String.format("%s.fileprovider.action.createvault", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    // A file selection creates the vault in its parent folder. Example: selecting
                    // /docs/a.txt gives workdir /docs, and /docs is what gets reloaded once the
                    // vault is done.
                    final Path workdir = selected.isDirectory() ? selected : selected.getParent();
                    VaultServiceFactory.get(controller).create(this, workdir, new VaultService.Callback() {
                        @Override
                        public void done(final Path vault) {
                            new InvalidatingReloadService(operations, new FileProviderReloadService(provider)).reload(workdir,
                                    new FilesystemMountResolver(operations).resolve(workdir));
                        }
                    });
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
        }
        else if(String.format("%s.fileprovider.action.lockvault", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    log.debug("Lock vault in {}", selected);
                    final VaultRegistry registry = operations.getVaultRegistry();
                    // Locking runs as a background worker on the session pool, so the loop does
                    // not wait for it. cleanup reloads the vault path that the worker passes back.
                    controller.background(new WorkerBackgroundAction(controller, operations.getPool(), new FilesystemLockVaultWorker(operations, registry, selected) {
                        @Override
                        public void cleanup(final Path vault) {
                            new InvalidatingReloadService(operations, new FileProviderReloadService(provider)).reload(vault,
                                    new FilesystemMountResolver(operations).resolve(vault));
                        }
                    }));
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
        }
        else if(String.format("%s.fileprovider.action.unlockvault", preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
            final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
            for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                try {
                    final Path selected = operations.reverse(itemIdentifier.toString());
                    log.debug("Unlock vault in {}", selected);
                    final VaultRegistry registry = operations.getVaultRegistry();
                    // Unlocking asks for credentials through the controller's password callback.
                    // Its cleanup reloads the selected path, not the vault object it receives.
                    controller.background(new WorkerBackgroundAction(controller, operations.getPool(), new FilesystemLoadVaultWorker(operations,
                            new RegistryVaultLoader(registry, PasswordCallbackFactory.get(controller)), selected) {
                        @Override
                        public void cleanup(final Vault vault) {
                            new InvalidatingReloadService(operations, new FileProviderReloadService(provider)).reload(selected,
                                    new FilesystemMountResolver(operations).resolve(selected));
                        }
                    }));
                }
                catch(BackgroundException e) {
                    return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                }
            }
            // Same outcome as the shared return null below: all items were submitted without a
            // resolution error.
            return null;
        }
        else {
            // When the session has no CustomActions feature, any unrecognised identifier gets an
            // unsupported-feature error.
            final CustomActions actions = operations.getFeature(CustomActions.class);
            if(null != actions) {
                final NSEnumerator enumerator = itemIdentifiers.objectEnumerator();
                for(NSObject i; (i = enumerator.nextObject()) != null; ) {
                    final NSString itemIdentifier = Rococoa.cast(i, NSString.class);
                    try {
                        final Path selected = operations.reverse(itemIdentifier.toString());
                        // Actions are listed for each selected path, so only actions offered for
                        // that item can match, and every matching action is started in the
                        // background.
                        for(CustomActions.Action action : actions.list(selected)) {
                            // The inner format turns %% into a literal %, giving the pattern
                            // "%s.fileprovider.action.<name>". The outer format then inserts the
                            // application identifier. Example: an action named "open" with
                            // identifier "app.id" matches "app.id.fileprovider.action.open".
                            if(String.format(String.format("%%s.fileprovider.action.%s", action.name()), preferences.getProperty("application.identifier")).equals(actionIdentifier)) {
                                controller.background(new WorkerBackgroundAction(controller, operations.getPool(),
                                        new Worker<Void>() {
                                            @Override
                                            public Void run(final Session<?> session) throws BackgroundException {
                                                // Runs through the feature of the pooled session the
                                                // worker is given, not through the instance looked
                                                // up on operations above.
                                                session.getFeature(CustomActions.class).run(action, selected);
                                                return null;
                                            }
                                        }));
                            }
                        }
                    }
                    catch(BackgroundException e) {
                        return new FileProviderErrorMapper().toError(itemIdentifier.toString(), e);
                    }
                }
            }
            else {
                return NSFileProviderError.errorWithCode(NSFileProviderError.NSFeatureUnsupportedError);
            }
        }
        return null;
    }

    /**
     * The volume must be stored before operations.open so that later pause and resume calls find
     * it. Reachability starts last, once the operations are open on the volume. The borrowed root
     * is what this method returns as the mounted location.
     */
    @Override
    public Local mount(Path workdir, Options options) throws BackgroundException {
        log.info("Mount {} with options {}", workdir, options);
        volume = volumes.borrow(bookmark, workdir);
        operations.open(workdir, volume);
        reachability.start();
        return volume;
    }

    /**
     * Undoes mount in reverse order: reachability is stopped first, then pending pause and resume
     * tasks are drained, then the reveal service is closed, the volume released and the operations
     * closed. Calling it before mount throws an access-denied error and changes nothing.
     */
    @Override
    public void unmount() throws BackgroundException {
        if(null == volume) {
            throw new LocalAccessDeniedException();
        }
        reachability.stop();
        // Waits, practically without limit, for queued pause and resume tasks to finish, so none
        // of them can touch the volume after it is released. After this the executor accepts no
        // new tasks.
        MoreExecutors.shutdownAndAwaitTermination(executor, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        reveal.close();
        log.debug("Release volume {}", volume);
        volumes.release(volume);
        operations.close();
    }

    @Override
    public FilesystemOperations<String> getOperations() {
        return operations;
    }

    /**
     * Returns a new reload service on each call, all of them bound to the same manager
     * initializer.
     */
    @Override
    public ReloadService getReloadService() {
        return new FileProviderReloadService(provider);
    }

    @Override
    public RevealService getRevealService() {
        return reveal;
    }

    @Override
    public VolumeService getVolumeService() {
        return volumes;
    }

    @Override
    public Reachability getReachabilityService() {
        return reachability;
    }

    /**
     * Exposes the initializer that every component built in the constructor shares.
     */
    public FileProviderManagerInitializer getProvider() {
        return provider;
    }
}
