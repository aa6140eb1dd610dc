/*
 * Registers the default implementation class for each factory key, then layers default preference
 * values in a fixed order: the parent's values, the filesystem defaults, values chosen by sandbox
 * state and OS version, then branding. Context menu icon paths are copied from their names only
 * after branding is applied, so branded names are the ones picked up. setDefaults also touches
 * disk: it creates the mount and cache directories, marks them for exclusion from backups, and
 * replaces an older mount location with a symlink. The state it finds on disk, such as whether the
 * cache directory exists, feeds back into defaults like the sync mode.
 */
package ch.iterate.mountainduck.preferences;

import ch.cyberduck.core.ApplescriptTerminalService;
import ch.cyberduck.core.Factory;
import ch.cyberduck.core.IOKitSleepPreventer;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.NullFilter;
import ch.cyberduck.core.bonjour.RendezvousResponder;
import ch.cyberduck.core.cryptomator.DefaultVaultProvider;
import ch.cyberduck.core.cryptomator.random.FastSecureRandomProvider;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.io.watchservice.FSEventWatchService;
import ch.cyberduck.core.local.AliasFilesystemBookmarkResolver;
import ch.cyberduck.core.local.DisabledApplicationBadgeLabeler;
import ch.cyberduck.core.local.DisabledIconService;
import ch.cyberduck.core.local.FileManagerWorkingDirectoryFinder;
import ch.cyberduck.core.local.LaunchServicesApplicationFinder;
import ch.cyberduck.core.local.LaunchServicesQuarantineService;
import ch.cyberduck.core.local.LocalSymlinkFactory;
import ch.cyberduck.core.local.NullFileDescriptor;
import ch.cyberduck.core.local.SecurityScopedFilesystemBookmarkResolver;
import ch.cyberduck.core.local.SidebarService;
import ch.cyberduck.core.local.WorkspaceBrowserLauncher;
import ch.cyberduck.core.local.WorkspaceSymlinkFeature;
import ch.cyberduck.core.local.WorkspaceTrashFeature;
import ch.cyberduck.core.local.features.Symlink;
import ch.cyberduck.core.notification.NotificationCenter;
import ch.cyberduck.core.preferences.ApplicationPreferences;
import ch.cyberduck.core.preferences.ApplicationSupportDirectoryFinder;
import ch.cyberduck.core.preferences.BundleApplicationResourcesFinder;
import ch.cyberduck.core.preferences.LocalSupportDirectoryFinderFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.SecurityApplicationGroupSupportDirectoryFinder;
import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;
import ch.cyberduck.core.resources.NSImageIconCache;
import ch.cyberduck.core.sparkle.Sandbox;
import ch.cyberduck.core.sparkle.SparklePeriodicUpdateChecker;
import ch.cyberduck.core.threading.DispatchThreadPool;
import ch.cyberduck.ui.cocoa.UserDefaultsDateFormatter;
import ch.cyberduck.ui.cocoa.callback.PromptAlertCallback;
import ch.cyberduck.ui.cocoa.callback.PromptCertificateIdentityCallback;
import ch.cyberduck.ui.cocoa.callback.PromptCertificateTrustCallback;
import ch.cyberduck.ui.cocoa.callback.PromptHostKeyCallback;
import ch.cyberduck.ui.cocoa.callback.PromptLoginCallback;
import ch.cyberduck.ui.cocoa.callback.PromptPasswordCallback;
import ch.iterate.mountainduck.fileprovider.FileProviderCleanupService;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.SystemLibraryMountService;
import ch.iterate.mountainduck.fs.nfs.DisabledKextManager;
import ch.iterate.mountainduck.fs.nfs.ICNSVolumeIconService;
import ch.iterate.mountainduck.nativity.UserDefaultsFSNativityControlImpl;
import ch.iterate.mountainduck.registration.MountainduckLicenseFactory;
import ch.iterate.mountainduck.registration.SubscriptionFactory;
import ch.iterate.mountainduck.service.FinderInfoService;
import ch.iterate.mountainduck.service.NSURLDiskUsageService;
import ch.iterate.mountainduck.service.NSURLLocalAliasResolver;
import ch.iterate.mountainduck.service.PromptCopyUrlService;
import ch.iterate.mountainduck.service.PromptShareProviderService;
import ch.iterate.mountainduck.service.PromptVaultService;
import ch.iterate.mountainduck.service.SyncNotificationFilterService;
import ch.iterate.mountainduck.service.WorkspaceShutdownTimer;
import ch.iterate.mountainduck.sync.metadata.ExtendedAttributesMetadataStorage;
import ch.iterate.mountainduck.sync.queue.DisabledSyncQueueCleanupService;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Preferences for the macOS application, stored in user defaults, with the parent class supplying
 * the storage and the setDefault and getProperty machinery.
 */
public class ApplicationUserDefaultsPreferences extends ApplicationPreferences {
    private static final Logger log = LogManager.getLogger(ApplicationUserDefaultsPreferences.class.getName());

    @Override
    protected void setFactories() {
        // The parent registers its factories first, so any key set in both places is written last
        // here and ends with the class named in this method.
        super.setFactories();
        // Default thread pool implementation
        this.setDefault("factory.threadpool.class", DispatchThreadPool.class.getName());
        // Default update checker
        this.setDefault("factory.updater.class", SparklePeriodicUpdateChecker.class.getName());
        // Default date formatter implementation
        this.setDefault("factory.dateformatter.class", UserDefaultsDateFormatter.class.getName());
        // Default callback for password and login prompts
        this.setDefault("factory.logincallback.class", PromptLoginCallback.class.getName());
        this.setDefault("factory.passwordcallback.class", PromptPasswordCallback.class.getName());
        this.setDefault("factory.alertcallback.class", PromptAlertCallback.class.getName());
        this.setDefault("factory.hostkeycallback.class", PromptHostKeyCallback.class.getName());
        this.setDefault("factory.certificatetrustcallback.class", PromptCertificateTrustCallback.class.getName());
        this.setDefault("factory.certificateidentitycallback.class", PromptCertificateIdentityCallback.class.getName());
        // Application support directory finders
        this.setDefault("factory.supportdirectoryfinder.class", G69SCX94XUMigratingApplicationGroupSupportDirectoryFinder.class.getName());
        this.setDefault("factory.localsupportdirectoryfinder.class", SecurityApplicationGroupSupportDirectoryFinder.class.getName());
        // File access methods
        this.setDefault("factory.filedescriptor.class", NullFileDescriptor.class.getName());
        // Sets the quarantine flag on files
        this.setDefault("factory.quarantine.class", LaunchServicesQuarantineService.class.getName());
        // Default icon service implementation
        this.setDefault("factory.iconservice.class", DisabledIconService.class.getName());
        this.setDefault("factory.rendezvous.class", RendezvousResponder.class.getName());
        this.setDefault("factory.vaultprovider.class", DefaultVaultProvider.class.getName());
        // Default Secure Random Provider
        this.setDefault("factory.securerandom.class", FastSecureRandomProvider.class.getName());
        // Default application bundle resources finder
        this.setDefault("factory.applicationresourcesfinder.class", BundleApplicationResourcesFinder.class.getName());
        // Default sleep preventer
        this.setDefault("factory.sleeppreventer.class", IOKitSleepPreventer.class.getName());
        // Default application finder implementation
        this.setDefault("factory.applicationfinder.class", LaunchServicesApplicationFinder.class.getName());
        // Default browser launcher
        this.setDefault("factory.browserlauncher.class", WorkspaceBrowserLauncher.class.getName());
        // Default trash implementation
        this.setDefault("factory.trash.class", WorkspaceTrashFeature.class.getName());
        this.setDefault("factory.symlink.class", WorkspaceSymlinkFeature.class.getName());
        // Default terminal service implementation
        this.setDefault("factory.terminalservice.class", ApplescriptTerminalService.class.getName());
        // Default application badge labeler
        this.setDefault("factory.badgelabeler.class", DisabledApplicationBadgeLabeler.class.getName());
        this.setDefault("factory.notification.class", NotificationCenter.class.getName());
        this.setDefault("factory.notification.filter.class", SyncNotificationFilterService.class.getName());

        // Default icon cache
        this.setDefault("factory.iconcache.class", NSImageIconCache.class.getName());
        // Default working directory finder
        this.setDefault("factory.workingdirectory.class", FileManagerWorkingDirectoryFinder.class.getName());

        this.setDefault("factory.watchservice.class", FSEventWatchService.class.getName());

        this.setDefault("factory.nativitycontrol.class", UserDefaultsFSNativityControlImpl.class.getName());

        this.setDefault("factory.infoservice.class", FinderInfoService.class.getName());
        this.setDefault("factory.copyurlservice.class", PromptCopyUrlService.class.getName());
        this.setDefault("factory.vaultservice.class", PromptVaultService.class.getName());
        this.setDefault("factory.shareproviderservice.class", PromptShareProviderService.class.getName());

        // setDefaults also creates ExtendedAttributesMetadataStorage directly, without this
        // factory key, to tag the mount and cache directories.
        this.setDefault("factory.metadatastorage.class", ExtendedAttributesMetadataStorage.class.getName());

        // The bookmark resolver depends on sandbox state: security-scoped bookmarks when
        // sandboxed, alias bookmarks otherwise; the getBookmark values stored for the mount and
        // cache directories come from whichever is chosen.
        if(Sandbox.get().isSandboxed()) {
            this.setDefault("factory.bookmarkresolver.class", SecurityScopedFilesystemBookmarkResolver.class.getName());
        }
        else {
            this.setDefault("factory.bookmarkresolver.class", AliasFilesystemBookmarkResolver.class.getName());
        }

        this.setDefault("factory.volumeiconservice.class", ICNSVolumeIconService.class.getName());

        this.setDefault("factory.diskusageservice.class", NSURLDiskUsageService.class.getName());

        // Only the integrated variants of the two cleanup services are set here: local cache
        // cleanup goes to the file provider service, and sync queue cleanup is disabled.
        this.setDefault("factory.localcachecleanupservice.integrated.class", FileProviderCleanupService.class.getName());
        this.setDefault("factory.syncqueuecleanupservice.integrated.class", DisabledSyncQueueCleanupService.class.getName());

        this.setDefault("factory.mountservice.class", SystemLibraryMountService.class.getName());

        this.setDefault("factory.kextmanager.class", DisabledKextManager.class.getName());

        this.setDefault("factory.localaliasresolver.class", NSURLLocalAliasResolver.class.getName());

        this.setDefault("factory.shutdowntimer.class", WorkspaceShutdownTimer.class.getName());
    }

    @Override
    protected void setDefaults() {
        // Parent defaults first; every setDefault below that uses the same key replaces the parent
        // value.
        super.setDefaults();

        // Records the implementation version read from the package manifest of this class.
        this.setDefault("application.hash", new Preferences.Version(ApplicationUserDefaultsPreferences.class.getPackage()).getImplementation());

        this.setDefaults(FilesystemDefaults.get());
        // Derived from the update.feed default, which must already be set by an earlier layer; a
        // feed value of release would give log4j-release.xml.
        this.setDefault("logging.config", String.format("log4j-%s.xml", this.getDefault("update.feed")));

        if(Sandbox.get().isSandboxed()) {
            // A sandboxed build licenses through subscriptions and switches the subscription
            // preference on; other builds use the registration license factory and leave that
            // preference as earlier layers set it.
            this.setDefault("factory.licensefactory.class", SubscriptionFactory.class.getName());
            this.setDefault("preferences.subscription.enable", String.valueOf(true));
        }
        else {
            this.setDefault("factory.licensefactory.class", MountainduckLicenseFactory.class.getName());
        }

        // matches must cover the whole version string, so 12.6 or 11.7.10 give selective online
        // only, while 13.0 or 14.4 also get the integrated mode.
        if(Factory.Platform.osversion.matches("(10|11|12)\\..*")) {
            this.setDefault("fs.sync.mode.enabled", "selective online");
        }
        else {
            this.setDefault("fs.sync.mode.enabled", "integrated selective online");
        }

        // Both buffers are 64 × 1024 = 65536 bytes.
        this.setDefault("fs.read.buffer", String.valueOf(64 * 1024));
        this.setDefault("fs.write.buffer", String.valueOf(64 * 1024));

        this.setDefault("menu.sync.icon.size", String.valueOf(24));
        this.setDefault("finder.sidebar.listtype", SidebarService.List.favorite.name());
        this.setDefault("bookmark.sort", "nickname");

        this.setDefault("nativity.contextmenu.icon.default.name", "application.icns");
        this.setDefault("nativity.contextmenu.icon.bookmark.name", "bookmarks.tiff");
        this.setDefault("nativity.contextmenu.icon.share.name", "site.tiff");
        this.setDefault("nativity.contextmenu.icon.requestfiles.name", "site.tiff");
        this.setDefault("nativity.contextmenu.icon.url.copy.name", "site.tiff");
        this.setDefault("nativity.contextmenu.icon.url.open.name", "site.tiff");
        this.setDefault("nativity.contextmenu.icon.cryptomator.name", "cryptomator.tiff");

        this.setDefault("nativity.contextmenu.icon.info.name", "info.tiff");
        this.setDefault("nativity.contextmenu.icon.customaction.name", "info.tiff");
        this.setDefault("nativity.contextmenu.icon.online.name", "online.tiff");
        this.setDefault("nativity.contextmenu.icon.sync.name", "sync.tiff");

        this.setDefault("nativity.contextmenu.reload.enable", String.valueOf(true));
        // The terminal menu entry is on only outside the sandbox, the inverse of isSandboxed.
        this.setDefault("nativity.contextmenu.terminal.enable", String.valueOf(!Sandbox.get().isSandboxed()));

        this.setDefault("local.bookmark.resolve.prompt", String.valueOf(true));

        this.setDefault("application.dock.icon.enable", String.valueOf(false));

        // Branding is read once and kept; it is applied here and checked again further down to see
        // whether it fixes a sync mode.
        Properties branding = FilesystemDefaults.getBranding();

        this.setDefaults(branding);

        // These path defaults copy the name properties as they stand after branding, so they must
        // stay below setDefaults(branding) or a branded icon name would not reach its path.
        this.setDefault("nativity.contextmenu.icon.default.path", this.getProperty("nativity.contextmenu.icon.default.name"));
        this.setDefault("nativity.contextmenu.icon.reload.path", this.getProperty("nativity.contextmenu.icon.reload.name"));
        this.setDefault("nativity.contextmenu.icon.bookmark.path", this.getProperty("nativity.contextmenu.icon.bookmark.name"));
        this.setDefault("nativity.contextmenu.icon.share.path", this.getProperty("nativity.contextmenu.icon.share.name"));
        this.setDefault("nativity.contextmenu.icon.requestfiles.path", this.getProperty("nativity.contextmenu.icon.requestfiles.name"));
        this.setDefault("nativity.contextmenu.icon.url.copy.path", this.getProperty("nativity.contextmenu.icon.url.copy.name"));
        this.setDefault("nativity.contextmenu.icon.url.open.path", this.getProperty("nativity.contextmenu.icon.url.open.name"));
        this.setDefault("nativity.contextmenu.icon.cryptomator.path", this.getProperty("nativity.contextmenu.icon.cryptomator.name"));

        this.setDefault("nativity.contextmenu.icon.info.path", this.getProperty("nativity.contextmenu.icon.info.name"));
        this.setDefault("nativity.contextmenu.icon.customaction.path", this.getProperty("nativity.contextmenu.icon.customaction.name"));
        this.setDefault("nativity.contextmenu.icon.online.path", this.getProperty("nativity.contextmenu.icon.online.name"));
        this.setDefault("nativity.contextmenu.icon.sync.path", this.getProperty("nativity.contextmenu.icon.sync.name"));

        Local appsupport = new ApplicationSupportDirectoryFinder().find();
        // A symlink standing where the application support directory belongs is deleted, so the
        // mount directory below is not created through it; failure to delete is only logged and
        // setup continues.
        if(appsupport.isSymbolicLink()) {
            // Remove symbolic link in place of the application support directory
            log.warn("Delete symbolic link {}", appsupport);
            try {
                appsupport.delete();
            }
            catch(AccessDeniedException | NotfoundException e) {
                log.warn("Failure {} deleting {}", e, appsupport);
            }
        }
        // The mount directory is a child of the application support directory, named by the
        // mount.directory.name property.
        Local volumes = LocalFactory.get(appsupport, this.getProperty("mount.directory.name"));
        try {
            log.debug("Create mount location directory {}", volumes);
            // A mkdir that is denied is logged and skipped, and the exclusion attribute is then
            // not attempted; mount.directory is still set to this path further down.
            volumes.mkdir();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The attribute value is the string com.apple.backupd encoded as a binary property
                // list, the form macOS reads from com_apple_backup_excludeItem to leave the item
                // out of Time Machine backups.
                BinaryPropertyListWriter.write(new NSString("com.apple.backupd"), out);
                new ExtendedAttributesMetadataStorage().set(volumes,
                        "com.apple.metadata:com_apple_backup_excludeItem", ByteBuffer.wrap(out.toByteArray()));
            }
            catch(IOException e) {
                // Failing to write the exclusion attribute does not stop setup; the directory
                // simply stays included in backups.
                log.warn("Ignore failure {} setting com.apple.metadata:com_apple_backup_excludeItem on directory {}",
                        e, volumes);
            }
        }
        catch(AccessDeniedException e) {
            log.warn("Ignore failure {} creating mount directory {}", e, volumes);
        }
        // The same mount directory name resolved under the other support directory finder; when
        // both finders give the same place there is nothing to migrate.
        final Local previous = LocalFactory.get(SupportDirectoryFinderFactory.get().find(),
                this.getProperty("mount.directory.name"));
        if(previous.equals(volumes)) {
            log.warn("Unexpected group container application support directory {}", previous);
        }
        else {
            // For each entry in the old location, .DS_Store files are removed first and then the
            // entry itself is deleted, and finally the old directory; a failure on one entry is
            // logged and the loop goes on to the next.
            if(previous.isDirectory()) {
                try {
                    previous.list().forEach(vol -> {
                        try {
                            vol.list(new NullFilter<String>() {
                                @Override
                                public boolean accept(final String filename) {
                                    return StringUtils.equals(".DS_Store", filename);
                                }
                            }).forEach(dsstore -> {
                                try {
                                    dsstore.delete();
                                }
                                catch(AccessDeniedException | NotfoundException e) {
                                    log.warn("Ignore failure {} deleting file {}", e, dsstore);
                                }
                            });
                            vol.delete();
                        }
                        catch(AccessDeniedException | NotfoundException e) {
                            log.warn("Ignore failure {} deleting file {}", e, vol);
                        }
                    });
                    // If this or the listing fails the outer catch logs it and the symlink is
                    // still attempted.
                    previous.delete();
                }
                catch(AccessDeniedException | NotfoundException e) {
                    log.warn("Ignore failure {} pruning directory {}", e, previous);
                }
            }
            if(log.isDebugEnabled()) {
                log.debug("Create symlink {}", previous);
            }
            final Symlink symlinker = LocalSymlinkFactory.get();
            try {
                // The old location is made to point at the new mount directory by its absolute
                // path, so anything still using the old path reaches the new one; a denied symlink
                // is only logged.
                symlinker.symlink(previous, volumes.getAbsolute());
            }
            catch(AccessDeniedException e) {
                log.warn("Ignore failure {} creating symlink {}", e, previous);
            }
        }
        // Both the path and a bookmark for it are stored, the bookmark made by the resolver chosen
        // in setFactories.
        this.setDefault("mount.directory", volumes.getAbsolute());
        this.setDefault("mount.directory.bookmark", volumes.getBookmark());
        this.setDefault("mount.volume.icon.enable", String.valueOf(true));

        // The pattern matches any version starting with 14.4, such as 14.4 or 14.4.1, and only
        // there are NFS mounts set to nobrowse.
        if(Factory.Platform.osversion.matches("14\\.4.*")) {
            this.setDefault("fs.nfs.mount.nobrowse", String.valueOf(true));
        }

        // The cache lives under the local support directory, apart from the mount directory.
        Local cache = LocalFactory.get(LocalSupportDirectoryFinderFactory.get().find(), "Cache");
        // Existence is captured before mkdir, because after mkdir the directory would always exist
        // and every launch would look like a fresh install.
        final boolean fresh = !cache.exists();
        try {
            cache.mkdir();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                BinaryPropertyListWriter.write(new NSString("com.apple.backupd"), out);
                // Same backup exclusion as for the mount directory, with the same rule that a
                // failure is logged and ignored.
                new ExtendedAttributesMetadataStorage().set(cache,
                        "com.apple.metadata:com_apple_backup_excludeItem", ByteBuffer.wrap(out.toByteArray()));
            }
            catch(IOException e) {
                log.warn("Ignore failure {} setting com.apple.metadata:com_apple_backup_excludeItem on directory {}",
                        e, cache);
            }
        }
        catch(AccessDeniedException e) {
            log.warn("Ignore failure {} creating cache directory {}", e, cache);
        }
        // Set even when creating the directory failed, so the path default never depends on mkdir
        // succeeding.
        this.setDefault("fs.sync.cache.directory", cache.getAbsolute());
        this.setDefault("fs.sync.cache.directory.bookmark", cache.getBookmark());

        // Integrated mode becomes the default only on a fresh install. That means branding has not
        // fixed a mode and no cache directory exists yet. Existence is recorded before mkdir above.
        // Keep this order in mind before moving it.
        if(null == branding.getProperty("fs.sync.mode") && fresh) {
            // When branding names a mode or the cache already existed, fs.sync.mode keeps whatever
            // the earlier layers or branding gave it.
            this.setDefault("fs.sync.mode", ConnectMode.integrated.name());
        }
        // StringUtils.equals is null-safe, so an unset application.container.name gives false;
        // only the exact value duck turns monitoring on.
        this.setDefault("bookmarks.folder.monitor", String.valueOf(StringUtils.equals("duck", this.getProperty("application.container.name"))));

        // Default store page for the application, a Mac App Store link.
        this.setDefault("website.store", "macappstore://itunes.apple.com/app/id1024974133?mt=12");
    }

    @Override
    public List<String> applicationLocales() {
        // An explicit locales.enabled list takes precedence; when it is empty the locales reported
        // by the parent class are used instead.
        final List<String> enabled = getList("locales.enabled");
        if(enabled.isEmpty()) {
            return super.applicationLocales();
        }
        return enabled;
    }
}
