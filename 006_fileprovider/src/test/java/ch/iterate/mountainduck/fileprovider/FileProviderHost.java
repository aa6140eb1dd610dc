package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.fileprovider.FileProviderDaemon;
import ch.cyberduck.binding.foundation.NSData;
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
import org.rococoa.Rococoa;

/**
 * Sets up the program as StatusBarController#connect does, on a bookmark of the folder-backed server, with a new
 * File Provider daemon stand-in, whose exported handler tests call as the extension would.
 */
public final class FileProviderHost {

    final Path server;
    final Host bookmark;
    final ProxyController controller = new ProxyController();
    /**
     * One daemon per host. Tests read the domains, disconnect reasons and exported handlers of
     * every connect from it.
     */
    final FileProviderDaemon daemon = new FileProviderDaemon().register();

    /**
     * Status of the indexer shown in the status bar
     */
    final BlockingQueue<DirectoryIndexer.Status> indexer = new LinkedBlockingQueue<>();

    /**
     * Installs new preferences globally through PreferencesFactory. The host must exist before
     * anything reads preferences, and a later host replaces them.
     */
    public FileProviderHost(final Path temporary) throws IOException {
        final Preferences preferences = new Preferences();
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        // The support folder is created up front because the mount point is resolved under it.
        preferences.setProperty("application.support.path", Files.createDirectories(temporary.resolve("support")).toString());
        // Prompts as the application sets them up
        for(String callback : new String[]{"login", "password", "alert", "hostKey", "certificateTrust", "certificateIdentity"}) {
            // For "hostKey" this sets factory.hostkeycallback.class to
            // ch.cyberduck.ui.cocoa.callback.PromptHostKeyCallback. The key is lower-cased and the
            // class name capitalised.
            preferences.setDefault(String.format("factory.%scallback.class", callback.toLowerCase()),
                    String.format("ch.cyberduck.ui.cocoa.callback.Prompt%sCallback", StringUtils.capitalize(callback)));
        }
        server = Files.createDirectories(temporary.resolve("server"));
        bookmark = new Host(new LocalProtocol());
        bookmark.setDefaultPath(server.toString());
        // Marks the bookmark as integrated, as connect(Host) expects of every bookmark it mounts.
        bookmark.getCustom().put("Sync", "integrated");
    }

    /**
     * Build the volume as StatusBarController#connect does and mount it in the background
     */
    public FileProviderFilesystem connect() throws Exception {
        return this.connect(bookmark);
    }

    /**
     * Build the volume of the integrated bookmark as StatusBarController#connect does and mount it in the background
     */
    public FileProviderFilesystem connect(final Host bookmark) throws Exception {
        // Connect and disconnect callbacks do nothing, so the test drives the volume directly.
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
                // Every indexer status is queued for connect to wait on. The queue is unbounded,
                // so refresh never blocks.
                indexer.add(status);
            }

            @Override
            public void refresh(final TransferProgress progress) {
            }
        }, callback);
        // get() blocks until the mount action has run in the background.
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
        return this.handler(bookmark);
    }

    /**
     * @return The handler the program exported over its XPC connection to the extension of the bookmark's domain
     */
    public CallbackFileProviderHandler handler(final Host bookmark) {
        // Handlers are keyed by bookmark UUID, so the handler of each domain is looked up
        // separately.
        return (CallbackFileProviderHandler) Rococoa.resolve(daemon.exported.get(bookmark.getUuid()));
    }

    /**
     * @return Bookmark data of a local file, as the daemon hands it to the extension
     */
    static NSData bookmark(final Path file) {
        // The alias bookmark is Base64 text. It is decoded into NSData, which is the form the
        // daemon passes on.
        return NSData.dataWithBase64EncodedString(new AliasFilesystemBookmarkResolver().create(LocalFactory.get(file.toString())));
    }

    /**
     * Wait for what a transfer in the background leaves behind
     */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms up to 300 times. It gives up after about 30 s, the same limit as the
        // latches below.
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

    /**
     * Completion handler the daemon passes to the extension
     */
    public static final class Completion extends FileProviderFilesystemDelegate.InternalFileProviderCompletion {
        /**
         * Released by the first finish_error. A later call overwrites item and error, but the
         * latch stays released.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the completion may be called on a thread other than the one in await.
         */
        volatile FileProviderFilesystemDelegate.InternalFileProviderItem item;
        volatile NSFileProviderError error;

        @Override
        public void finish_error(final FileProviderFilesystemDelegate.InternalFileProviderItem item, final NSFileProviderError error) {
            this.item = item;
            this.error = error;
            done.countDown();
        }

        /**
         * Throws after 30 s without a completion. Returns this, so a test can chain await().item.
         */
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
        /**
         * Unlike Completion and Items there is no latch here. A caller must know the enumeration
         * has finished before reading these.
         */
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
        /**
         * Copy-on-write, so items added from another thread can be read while the test waits.
         */
        final List<NSFileProviderItem> items = new CopyOnWriteArrayList<>();
        volatile NSFileProviderError error;

        @Override
        public void addItem(final NSFileProviderItem item) {
            items.add(item);
        }

        /**
         * The page is dropped and the latch opens on the first finish, so await covers only the
         * first page.
         */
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
