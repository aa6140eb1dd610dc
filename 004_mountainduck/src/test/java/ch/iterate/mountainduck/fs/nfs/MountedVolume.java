package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.DefaultFilesystemSessionPool;
import ch.iterate.mountainduck.fs.DisabledConnectCallback;
import ch.iterate.mountainduck.fs.DisabledMountService;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;
import ch.iterate.mountainduck.service.DisabledDiskUsageService;
import ch.iterate.mountainduck.service.DisabledFileBadgeService;
import ch.iterate.mountainduck.service.NSURLLocalAliasResolver;
import ch.iterate.mountainduck.service.WorkspaceReloadService;
import ch.iterate.mountainduck.sync.metadata.UserDefinedFileAttributeViewMetadataStorage;

import java.nio.file.Files;
import java.util.EnumSet;

import org.dcache.nfs.vfs.Inode;

/**
 * A bookmark of the folder-backed server connected as StatusBarController.connect does it and
 * mounted as FilesystemMountWorker does it. The kernel NFS client is played by calling the VFS
 * chain the mount builds.
 */
public class MountedVolume implements AutoCloseable {

    public final java.nio.file.Path folder;
    public final Host bookmark;
    public final NfsFilesystem fs;
    public final NfsVirtualFileSystem vfs;
    public final Inode root;

    /**
     * @param temp Support folder and server folder parent
     * @param mode Connect mode of the bookmark
     */
    public MountedVolume(final java.nio.file.Path temp, final ConnectMode mode) throws Exception {
        // Written before the connect so the first listing finds them. "Hello" is 5 bytes and
        // "World!" 6, the sizes the listing tests expect.
        this.folder = Files.createDirectories(temp.resolve("server"));
        Files.write(folder.resolve("a.txt"), "Hello".getBytes());
        Files.write(folder.resolve("b.txt"), "World!".getBytes());
        this.bookmark = new Host(new LocalProtocol());
        bookmark.setDefaultPath(folder.toString());
        // The mode is stored on the bookmark as well as passed to the filesystem below.
        ConnectMode.set(bookmark, mode);
        final ProxyController controller = new ProxyController();
        this.fs = new NfsFilesystem(controller, bookmark, mode,
                new DefaultFilesystemSessionPool(controller, bookmark, new DisabledConnectCallback()),
                new WorkspaceReloadService(), new DisabledFileBadgeService(), new DisabledConnectCallback());
        // The VFS chain read into vfs and root exists only after this mount.
        fs.setup().mount(new Path(folder.toString(), EnumSet.of(AbstractPath.Type.directory)), Filesystem.Options.readwrite);
        // Blocks until the resume has finished, so every VFS call after the constructor works on a
        // connected volume.
        fs.resume(Filesystem.Resume.auto).get();
        this.vfs = fs.delegate;
        this.root = vfs.getRootInode();
    }

    /**
     * One instance for all tests as in the app, since some settings are read once when a class
     * loads
     */
    private static final Preferences preferences = new Preferences();

    /**
     * Settings as the app loads them, with the mount service picked for this machine. A test
     * changes settings as defaults, which the next test loads again.
     */
    public static Preferences preferences(final java.nio.file.Path temp) {
        // Registers the one shared instance again, so factory lookups in code under test reach
        // these settings.
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        preferences.setProperty("application.support.path", temp.resolve("support").toString());
        preferences.setProperty("application.resources.path", temp.resolve("Resources").toString());
        // Volumes and cache in the support folder as the app sets them
        preferences.setDefault("mount.directory", temp.resolve("support").resolve(preferences.getProperty("mount.directory.name")).toString());
        preferences.setDefault("fs.sync.cache.directory", temp.resolve("support").resolve("Cache").toString());
        // Set as a property so reloading the defaults cannot replace it. A test picks another
        // service by setting the property again after this call.
        preferences.setProperty("factory.mountservice.class", DisabledMountService.class.getName());
        preferences.setProperty("factory.diskusageservice.class", DisabledDiskUsageService.class.getName());
        preferences.setProperty("factory.metadatastorage.class", UserDefinedFileAttributeViewMetadataStorage.class.getName());
        preferences.setDefault("factory.localaliasresolver.class", NSURLLocalAliasResolver.class.getName());
        // Prompts as the app sets them
        preferences.setDefault("factory.logincallback.class", "ch.cyberduck.ui.cocoa.callback.PromptLoginCallback");
        preferences.setDefault("factory.passwordcallback.class", "ch.cyberduck.ui.cocoa.callback.PromptPasswordCallback");
        preferences.setDefault("factory.hostkeycallback.class", "ch.cyberduck.ui.cocoa.callback.PromptHostKeyCallback");
        preferences.setDefault("factory.certificatetrustcallback.class", "ch.cyberduck.ui.cocoa.callback.PromptCertificateTrustCallback");
        preferences.setDefault("factory.certificateidentitycallback.class", "ch.cyberduck.ui.cocoa.callback.PromptCertificateIdentityCallback");
        return preferences;
    }

    @Override
    public void close() throws Exception {
        // Unmounting also stops the service, so try-with-resources leaves nothing running between
        // tests.
        fs.unmount();
    }
}
