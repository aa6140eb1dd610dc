package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSBundle;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSRange;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.local.AliasFilesystemBookmarkResolver;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.transfer.TransferProgress;
import ch.iterate.mountainduck.fs.ConnectCallback;
import ch.iterate.mountainduck.fs.DefaultFilesystemSessionPool;
import ch.iterate.mountainduck.fs.FilesystemMountBackgroundAction;
import ch.iterate.mountainduck.indexer.DirectoryIndexer;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.service.DisabledRevealService;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.lang3.StringUtils;
import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.ObjCObject;
import org.rococoa.Rococoa;

/**
 * Plays the File Provider daemon and its extension: carries out the host side of the program's
 * CallbackFileProviderManager and NSFileProviderManager bindings, and keeps the handler that the
 * program exports over its XPC connection, for tests to call as the extension would. Also sets up
 * the program as StatusBarController#connect does, on a bookmark of the folder-backed server.
 */
public final class FileProviderHost {

    final Path server;
    final Path storage;
    final Host bookmark;
    final ProxyController controller = new ProxyController();

    /**
     * Domains registered with the daemon
     */
    final List<NSFileProviderDomain> domains = new CopyOnWriteArrayList<>();
    /**
     * Containers the program signalled for change enumeration
     */
    final List<String> signaled = new CopyOnWriteArrayList<>();
    /**
     * Items the daemon was asked to download
     */
    final List<String> downloads = new CopyOnWriteArrayList<>();
    /**
     * Items the daemon keeps a local copy of, reported to the materialized set enumerator
     */
    final List<NSFileProviderItem> materialized = new CopyOnWriteArrayList<>();
    /**
     * Items whose local copy the daemon removed, reported to the materialized set enumerator
     */
    final List<String> evicted = new CopyOnWriteArrayList<>();
    /**
     * Status text shown for the disconnected domain, null while connected
     */
    volatile String disconnected;

    /**
     * Status of the indexer shown in the status bar
     */
    final BlockingQueue<DirectoryIndexer.Status> indexer = new LinkedBlockingQueue<>();
    private volatile ID exported;
    private final String user;

    public FileProviderHost(final Path temporary) throws IOException {
        final Preferences preferences = new Preferences();
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        preferences.setProperty("application.support.path", Files.createDirectories(temporary.resolve("support")).toString());
        // Prompts as the application sets them up
        for(String callback : new String[]{"login", "password", "alert", "hostKey", "certificateTrust", "certificateIdentity"}) {
            preferences.setDefault(String.format("factory.%scallback.class", callback.toLowerCase()),
                    String.format("ch.cyberduck.ui.cocoa.callback.Prompt%sCallback", StringUtils.capitalize(callback)));
        }
        // The application bundle with its File Provider extension
        final Path app = Files.createDirectories(temporary.resolve("app"));
        user = System.getProperty("user.dir");
        System.setProperty("user.dir", app.toString());
        final Path extension = Files.createDirectories(Path.of(NSBundle.mainBundle().builtInPlugInsPath(),
                String.format("%s File Provider.appex", NSBundle.mainBundle().objectForInfoDictionaryKey("CFBundleName")), "Contents"));
        Files.writeString(extension.resolve("Info.plist"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<plist version=\"1.0\"><dict><key>NSExtension</key><dict>" +
                "<key>NSExtensionFileProviderDownloadPipelineDepth</key><integer>4</integer>" +
                "</dict></dict></plist>\n");
        server = Files.createDirectories(temporary.resolve("server"));
        storage = Files.createDirectories(temporary.resolve("CloudStorage"));
        bookmark = new Host(new LocalProtocol());
        bookmark.setDefaultPath(server.toString());
        bookmark.getCustom().put("Sync", "integrated");
        Rococoa.implement("CallbackFileProviderManager", new Daemon());
        Rococoa.implement("NSFileProviderManager", new Manager());
    }

    /**
     * Build the volume as StatusBarController#connect does and mount it in the background
     */
    public FileProviderFilesystem connect() throws Exception {
        final ConnectCallback callback = new ConnectCallback() {
            @Override
            public void connect(final Host bookmark, final RevealService reveal) {
            }

            @Override
            public void disconnect(final Host bookmark) {
            }
        };
        final FileProviderFilesystem fs = new FileProviderFilesystem(controller, bookmark,
                new DefaultFilesystemSessionPool(controller, bookmark, callback), new BackgroundStatusListener() {
            @Override
            public void refresh(final SyncQueue.Status status) {
            }

            @Override
            public void refresh(final DirectoryIndexer.Status status) {
                indexer.add(status);
            }

            @Override
            public void refresh(final TransferProgress progress) {
            }
        }, callback);
        controller.background(new FilesystemMountBackgroundAction(controller, fs, new DisabledRevealService())).get();
        // Wait for the indexer started with the mount to finish listing the folder
        while(DirectoryIndexer.Status.busy != indexer.poll(30, TimeUnit.SECONDS)) {
            // Skip
        }
        fs.getOperations().getIndexer().flush();
        return fs;
    }

    /**
     * @return The handler the program exported over its XPC connection to the extension
     */
    public CallbackFileProviderHandler handler() {
        return (CallbackFileProviderHandler) Rococoa.resolve(exported);
    }

    public void close() {
        Rococoa.implement("CallbackFileProviderManager", null);
        Rococoa.implement("NSFileProviderManager", null);
        System.setProperty("user.dir", user);
    }

    /**
     * @return Bookmark data of a local file, as the daemon hands it to the extension
     */
    static NSData bookmark(final Path file) {
        return NSData.dataWithBase64EncodedString(new AliasFilesystemBookmarkResolver().create(LocalFactory.get(file.toString())));
    }

    /**
     * Wait for what a transfer in the background leaves behind
     */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        for(int i = 0; !condition.getAsBoolean(); i++) {
            if(i == 300) {
                throw new IllegalStateException("Timeout");
            }
            Thread.sleep(100L);
        }
    }

    /**
     * @return Item template the daemon hands to the extension for a new item in the container
     */
    static FileProviderFilesystemDelegate.InternalFileProviderItem template(final String parent, final String filename, final NSFileProviderItem.UTType type) {
        final FileProviderFilesystemDelegate.InternalFileProviderItem item = FileProviderFilesystemDelegate.InternalFileProviderItem.create(null).withContentType(type);
        item.setParentItemIdentifier(parent);
        item.setFilename(filename);
        return item;
    }

    private static void complete(final ID completionHandler, final ObjCObject result) {
        Foundation.send(completionHandler, "didFinish:withError:", void.class, result, null);
    }

    /**
     * The daemon side of CallbackFileProviderManager (class and instance methods)
     */
    private final class Daemon {
        public void list(final ID completionHandler) {
            complete(completionHandler, NSArray.arrayWithObjects(domains.toArray(new NSFileProviderDomain[0])));
        }

        public void remove_completionHandler(final NSFileProviderDomain domain, final ID completionHandler) {
            domains.removeIf(d -> d.identifier().equals(domain.identifier()));
            complete(completionHandler, null);
        }

        public void reconnect_completionHandler(final CallbackFileProviderManager self, final NSFileProviderManager manager, final ID completionHandler) {
            if(domains.stream().noneMatch(d -> d.identifier().equals(self.domain().identifier()))) {
                domains.add(self.domain());
            }
            disconnected = null;
            complete(completionHandler, null);
        }

        public void disconnect_reason_options_completionHandler(final NSFileProviderManager manager, final String reason, final int options, final ID completionHandler) {
            disconnected = reason;
            // The extension quits
            Foundation.send(exported, "quit", void.class);
            complete(completionHandler, null);
        }

        public void getUserVisibleURLForItem_identifier_completionHandler(final CallbackFileProviderManager self, final NSFileProviderManager manager,
                                                                          final String itemIdentifier, final ID completionHandler) throws IOException {
            complete(completionHandler, NSURL.fileURLWithPath(Files.createDirectories(storage.resolve(self.domain().displayName())).toString()));
        }

        public void getFileProviderServices_at_completionHandler(final NSFileProviderManager manager, final NSURL url, final ID completionHandler) {
            complete(completionHandler, Rococoa.create(NSFileProviderService.class));
        }

        public void getFileProviderConnection_service_completionHandler_interruptionHandler_exportedObject(
                final NSFileProviderManager manager, final NSFileProviderService service, final ID completionHandler, final ID interruptionHandler, final ID exportedObject) {
            exported = exportedObject;
            final NSXPCConnection connection = Rococoa.create(NSXPCConnection.class);
            connection.id().properties().put("remoteObjectProxy", new FileProviderExtension() {
                @Override
                public void setup() {
                    // The extension is launched and says hello
                    Foundation.send(exported, "handshake", void.class);
                }

                @Override
                public void disconnect(final String token) {
                }
            });
            complete(completionHandler, connection);
        }

        public void signalErrorResolved_error_completionHandler(final NSFileProviderManager manager, final NSFileProviderError error, final ID completionHandler) {
            complete(completionHandler, null);
        }

        public void signalEnumeratorForContainer_identifier_completionHandler(final NSFileProviderManager manager, final String container, final ID completionHandler) {
            signaled.add(container);
            complete(completionHandler, null);
        }

        public void requestDownloadForItemWithIdentifier_identifier_requestedRange_completionHandler(final NSFileProviderManager manager, final String itemIdentifier,
                                                                                                    final NSRange range, final ID completionHandler) {
            downloads.add(itemIdentifier);
            complete(completionHandler, null);
        }

        public void waitForStabilization_completionHandler(final NSFileProviderManager manager, final ID completionHandler) {
            complete(completionHandler, null);
        }
    }

    /**
     * The daemon side of NSFileProviderManager
     */
    private final class Manager {
        public NSFileProviderEnumerator enumeratorForMaterializedItems() {
            return new NSFileProviderEnumerator() {
                @Override
                public void enumerateItemsForObserver_startingAtPage(final ID observer, final NSData page) {
                }

                @Override
                public void enumerateChangesForObserver_fromSyncAnchor(final ID observer, final NSData anchor) {
                    Foundation.send(observer, "didUpdateItems:", void.class, NSArray.arrayWithObjects(materialized.toArray(new NSFileProviderItem[0])));
                    Foundation.send(observer, "didDeleteItemsWithIdentifiers:", void.class, NSArray.arrayWithObjects(evicted.toArray(new String[0])));
                    Foundation.send(observer, "finishEnumeratingChangesUpToSyncAnchor:moreComing:", void.class,
                            NSData.dataWithBase64EncodedString("MQ=="), false);
                }

                @Override
                public void invalidate() {
                }
            };
        }

        public NSFileProviderPendingSetEnumerator enumeratorForPendingItems() {
            return new NSFileProviderPendingSetEnumerator() {
                @Override
                public NSFileProviderDomainVersion domainVersion() {
                    return null;
                }

                @Override
                public void enumerateItemsForObserver_startingAtPage(final ID observer, final NSData page) {
                    // Nothing pending
                    Foundation.send(observer, "didEnumerateItems:", void.class, NSArray.array());
                    Foundation.send(observer, "finishEnumeratingUpToPage:", void.class, NSData.dataWithBase64EncodedString("MA=="));
                }

                @Override
                public void enumerateChangesForObserver_fromSyncAnchor(final ID observer, final NSData anchor) {
                }

                @Override
                public void invalidate() {
                }
            };
        }
    }

    /**
     * Completion handler the daemon passes to the extension
     */
    public static final class Completion extends FileProviderFilesystemDelegate.InternalFileProviderCompletion {
        private final CountDownLatch done = new CountDownLatch(1);
        volatile FileProviderFilesystemDelegate.InternalFileProviderItem item;
        volatile NSFileProviderError error;

        @Override
        public void finish_error(final FileProviderFilesystemDelegate.InternalFileProviderItem item, final NSFileProviderError error) {
            this.item = item;
            this.error = error;
            done.countDown();
        }

        public Completion await() throws InterruptedException {
            if(!done.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("No completion");
            }
            return this;
        }
    }

    /**
     * Change enumeration context the daemon passes to the extension
     */
    public static final class Changes extends FileProviderFilesystemDelegate.InternalFileProviderChangesContext {
        final List<NSFileProviderItem> updated = new ArrayList<>();
        final List<String> deleted = new ArrayList<>();
        volatile NSData anchor;
        volatile NSFileProviderError error;

        @Override
        public void updated(final FileProviderFilesystemDelegate.InternalFileProviderItem item) {
            updated.add(item);
        }

        @Override
        public void deleted(final String itemIdentifier) {
            deleted.add(itemIdentifier);
        }

        @Override
        public void finish_moreComing_error(final NSData anchor, final boolean more, final NSFileProviderError error) {
            this.anchor = anchor;
            this.error = error;
        }

        @Override
        public int suggestedBatchSize() {
            return 100;
        }
    }

    /**
     * Enumeration context the daemon passes to the extension
     */
    public static final class Items extends FileProviderFilesystemDelegate.InternalFileProviderEnumeratorContext {
        private final CountDownLatch done = new CountDownLatch(1);
        final List<NSFileProviderItem> items = new CopyOnWriteArrayList<>();
        volatile NSFileProviderError error;

        @Override
        public void addItem(final NSFileProviderItem item) {
            items.add(item);
        }

        @Override
        public void finish_error(final NSFileProviderPage page, final NSFileProviderError error) {
            this.error = error;
            done.countDown();
        }

        public Items await() throws InterruptedException {
            if(!done.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Enumeration not finished");
            }
            return this;
        }

        @Override
        public int suggestedPageSize() {
            return 100;
        }
    }
}
