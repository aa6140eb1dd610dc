/*
 * Builds the environment the tape queue tests share. It installs fresh preferences as the global
 * instance, loads the filesystem and branding defaults, and points the support path into the
 * test's temporary folder. It then creates a local-protocol bookmark whose default path is a
 * server folder there. queue() assembles a sync queue from that bookmark through the factory, so
 * the queue class comes from the loaded defaults. The setup must be created before any factory
 * call so those factories see these settings.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.SingleThreadController;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.DefaultFilesystemSessionPool;
import ch.iterate.mountainduck.fs.DisabledConnectCallback;
import ch.iterate.mountainduck.fs.FilesystemOperationsErrorCallback;
import ch.iterate.mountainduck.fs.StaticMountResolver;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.DisabledCacheCallbacks;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.CachingMetadataService;
import ch.iterate.mountainduck.sync.metadata.DefaultMetadataService;
import ch.iterate.mountainduck.sync.metadata.DisabledMetadataStorage;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.queue.SyncQueueFactory;

import java.nio.file.Files;
import java.util.EnumSet;

/**
 * Settings, a bookmark of the folder-backed server and the sync queue as the program creates it
 */
public final class TapeSyncQueueSetup {

    /**
     * Tests change properties on this instance after construction, as TapeSyncQueueTest does to
     * turn on write coalescing.
     */
    public final Preferences preferences = new Preferences();
    /**
     * Local protocol, so the server is a plain folder on disk.
     */
    public final Host bookmark = new Host(new LocalProtocol());
    /**
     * Server root as a remote directory; test files are made under it.
     */
    public final Path home;

    public TapeSyncQueueSetup(final java.nio.file.Path temp) throws Exception {
        // Set first so the defaults and properties below go into the instance the factories read.
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        // Support data goes inside the temporary folder, so each run starts empty.
        preferences.setProperty("application.support.path", temp.resolve("support").toString());
        preferences.setDefault("factory.logincallback.class", "ch.cyberduck.ui.cocoa.callback.PromptLoginCallback");
        preferences.setDefault("factory.passwordcallback.class", "ch.cyberduck.ui.cocoa.callback.PromptPasswordCallback");
        preferences.setDefault("factory.hostkeycallback.class", "ch.cyberduck.ui.cocoa.callback.PromptHostKeyCallback");
        preferences.setDefault("factory.certificatetrustcallback.class", "ch.cyberduck.ui.cocoa.callback.PromptCertificateTrustCallback");
        preferences.setDefault("factory.certificateidentitycallback.class", "ch.cyberduck.ui.cocoa.callback.PromptCertificateIdentityCallback");
        // Creates the server folder, without failing if it already exists, and makes it the
        // bookmark's default path.
        bookmark.setDefaultPath(Files.createDirectories(temp.resolve("server")).toString());
        home = new Path(bookmark.getDefaultPath(), EnumSet.of(AbstractPath.Type.directory));
    }

    /**
     * Queue of the class configured, with metadata kept in memory
     */
    public SyncQueue queue(final SyncOperations operations, final FileHistory history) throws Exception {
        final SingleThreadController controller = new SingleThreadController();
        // Metadata is cached over a storage that keeps nothing, so only the queue's own tape
        // persists between opens. The mount resolver maps the server home to /Volumes/server, and
        // the queue is handed back already opened.
        return SyncQueueFactory.get(operations, new DefaultFilesystemSessionPool(controller, bookmark, new DisabledConnectCallback()),
                new CachingMetadataService<>(new DefaultMetadataService<>(new DisabledMetadataStorage<>())), history, new DisabledCacheCallbacks(),
                new StaticMountResolver(home, LocalFactory.get("/Volumes/server")), FilesystemOperationsErrorCallback.disabled, SyncQueue.Listener.disabled).open();
    }
}
