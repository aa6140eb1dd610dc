/*
 * Puts a square item with a template icon in the macOS menu bar, gives its menu a bookmark
 * delegate and a search field filter, and turns menu actions into mount, unmount, unpair, sync
 * pause and resume, and window commands. connect picks a filesystem type from the bookmark's
 * connect mode and mounts it in the background. disconnect finds the mounted filesystem in the
 * mount registry and unmounts it there. Background status events from the badge service pass
 * through one mount-registry listener to both the icon animator and the bookmark menu delegate.
 * Actions that change mounts, sync state or history then flag the bookmark menu for rebuilding.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.AlertRunner;
import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.SheetController;
import ch.cyberduck.binding.WindowController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.NSImage;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.binding.application.NSStatusBar;
import ch.cyberduck.binding.application.NSStatusItem;
import ch.cyberduck.binding.application.NSWindow;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.binding.foundation.NSNotificationCenter;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Collection;
import ch.cyberduck.core.DefaultProviderHelpService;
import ch.cyberduck.core.DisabledTranscriptListener;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.ProtocolFactory;
import ch.cyberduck.core.ProviderHelpServiceFactory;
import ch.cyberduck.core.TranscriptListener;
import ch.cyberduck.core.aquaticprime.LicenseFactory;
import ch.cyberduck.core.local.ApplicationLauncherFactory;
import ch.cyberduck.core.local.BrowserLauncherFactory;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.local.RevealServiceFactory;
import ch.cyberduck.core.logging.UnifiedSystemLogTranscriptListener;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.resources.IconCacheFactory;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.core.updater.UpdateChecker;
import ch.cyberduck.ui.cocoa.controller.ActivityControllerFactory;
import ch.cyberduck.ui.cocoa.controller.PreferencesController;
import ch.iterate.mountainduck.application.menu.StatusBarBookmarkMenuDelegate;
import ch.iterate.mountainduck.application.menu.StatusBarSearchController;
import ch.iterate.mountainduck.fileprovider.FileProviderFilesystem;
import ch.iterate.mountainduck.fs.ConnectCallback;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.DefaultFilesystemSessionPool;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountBackgroundAction;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;
import ch.iterate.mountainduck.fs.FilesystemUnmountBackgroundAction;
import ch.iterate.mountainduck.fs.UnpairBackgroundAction;
import ch.iterate.mountainduck.fs.nfs.NfsFilesystem;
import ch.iterate.mountainduck.service.BackgroundStatusListener;
import ch.iterate.mountainduck.service.FileBadgeService;
import ch.iterate.mountainduck.service.FilesystemDelegatingRevealService;
import ch.iterate.mountainduck.service.MountRegistryBackgroundStatusListener;
import ch.iterate.mountainduck.service.MultipleBackgroundStatusListener;
import ch.iterate.mountainduck.service.PreferenceRevealService;
import ch.iterate.mountainduck.service.WorkspaceReloadService;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import java.text.MessageFormat;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.Selector;

/**
 * Serves as its own ConnectCallback, so the filesystems and session pools it creates call back
 * into its connect and disconnect. It is also the menu validator that can disable the add-bookmark
 * item.
 */
public class StatusBarController extends ProxyController implements ConnectCallback, NSMenu.Validation {
    private static final Logger log = LogManager.getLogger(StatusBarController.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    private final NSStatusBar statusBar = NSStatusBar.systemStatusBar();

    /**
     * Menu bar item
     */
    private final NSStatusItem statusItem = statusBar.statusItemWithLength(
            NSStatusBar.NSSquareStatusItemLength
    );

    /**
     * The status bar menu
     */
    private final NSMenu mainMenu = NSMenu.menu();

    private final StatusBarBookmarkMenuDelegate bookmarkMenuDelegate;

    private final NSImage icon;
    private final AbstractHostCollection bookmarks;
    private final FileBadgeService badge;

    /**
     * The transcript sink is chosen once, when the object is built, from
     * connection.transcript.enable. Changing the preference later does not affect an existing
     * controller.
     */
    private final TranscriptListener transcript = PreferencesFactory.get().getBoolean("connection.transcript.enable")
            ? new UnifiedSystemLogTranscriptListener() : new DisabledTranscriptListener();

    /**
     * Obtained from FilesystemMountRegistry.get(), the same accessor PromptConnectCallback uses,
     * so both look up mounts in one place.
     */
    private final FilesystemMountRegistry mounts
            = FilesystemMountRegistry.get();

    private final StatusBarSearchController searchController;

    private final StatusBarIconListener statusBarIconListener;

    private final MountRegistryBackgroundStatusListener listener;

    private final UpdateChecker updater;

    public StatusBarController(final AbstractHostCollection bookmarks, final AbstractHostCollection history, final AbstractHostCollection bonjour,
                               final FileBadgeService badge, final UpdateChecker updater) {
        // Falls back to the idle application icon at 16 points from the icon cache.
        this(IconCacheFactory.<NSImage>get().iconNamed("app-idle.tiff", 16),
                bookmarks, history, bonjour, badge, updater);
    }

    public StatusBarController(final NSImage icon, final AbstractHostCollection bookmarks, final AbstractHostCollection history, final AbstractHostCollection bonjour,
                               final FileBadgeService badge, final UpdateChecker updater) {
        this.icon = icon;
        this.bookmarks = bookmarks;
        this.badge = badge;
        this.updater = updater;
        this.searchController = new StatusBarSearchController();

        // The delegate gets this controller, the search controller and all three host collections.
        // It builds the menu contents and also receives background status events through the
        // listener below.
        this.bookmarkMenuDelegate = new StatusBarBookmarkMenuDelegate(this, searchController, bookmarks, history, bonjour, updater);
        // Register listener to receive events from the search field
        NSNotificationCenter.defaultCenter().addObserver(this.id(),
                Foundation.selector("searchFieldTextDidChange:"),
                "NSControlTextDidChangeNotification",
                searchController.getSearchField().id());

        this.statusBarIconListener = new StatusBarIconListener(this, statusItem);

        // Events fan out to both the icon listener and the menu delegate. The same wrapped
        // instance goes to the badge service here and to integrated filesystems in connect.
        this.listener = new MountRegistryBackgroundStatusListener(
                new MultipleBackgroundStatusListener(
                        statusBarIconListener,
                        bookmarkMenuDelegate
                ));

        this.badge.withListener(listener);

        // A template image lets AppKit tint the icon to match the menu bar appearance.
        this.icon.setTemplate(true);
        this.statusItem.button().setImage(icon);

        // With autoenablement on, AppKit asks validateMenuItem below whether each item should be
        // enabled.
        this.mainMenu.setAutoenablesItems(true);
        this.mainMenu.setDelegate(bookmarkMenuDelegate.id());
        this.statusItem.setMenu(mainMenu);
    }

    @Override
    public void connect(final Host bookmark, final RevealService reveal) {
        final ConnectMode mode = ConnectMode.get(bookmark);
        // The callback defaults to this controller. When the host preference
        // browser.disconnect.confirm is true, it is wrapped so that disconnecting first asks the
        // user, while connect is forwarded unchanged.
        ConnectCallback prompt = this;
        if(HostPreferencesFactory.get(bookmark).getBoolean("browser.disconnect.confirm")) {
            prompt = new PromptConnectCallback(this, this);
        }
        final Filesystem fs;
        // Integrated mode builds a FileProviderFilesystem that shares the status listener. Every
        // other mode builds an NfsFilesystem that receives the mode, a workspace reload service
        // and the badge service. Each connect creates its own session pool.
        switch(mode) {
            case integrated:
                fs = new FileProviderFilesystem(this, bookmark,
                        new DefaultFilesystemSessionPool(this,
                                bookmark, this), listener, prompt);
                break;
            default:
                fs = new NfsFilesystem(this,
                        bookmark, mode,
                        new DefaultFilesystemSessionPool(this,
                                bookmark, this), new WorkspaceReloadService(), badge, prompt
                );
                break;
        }
        log.info("Loaded filesystem instance {}", fs);
        // Mounting runs as a background action. The caller's reveal service is wrapped so that
        // revealing goes through the new filesystem.
        background(new FilesystemMountBackgroundAction(this, fs, new FilesystemDelegatingRevealService(fs, reveal)));
        // The menu is flagged right after the mount is scheduled, not when the mount completes.
        bookmarkMenuDelegate.setNeedsUpdate(true);
    }

    /**
     * Forwards connect to the wrapped callback as is. On disconnect it asks for confirmation
     * first, and calls the wrapped disconnect only when the user picks the default Disconnect
     * button.
     */
    public static final class PromptConnectCallback implements ConnectCallback {

        private final ProxyController controller;
        private final ConnectCallback proxy;

        public PromptConnectCallback(final ProxyController controller, final ConnectCallback proxy) {
            this.controller = controller;
            this.proxy = proxy;
        }

        @Override
        public void connect(Host bookmark, RevealService reveal) {
            proxy.connect(bookmark, reveal);
        }

        @Override
        public void disconnect(final Host bookmark) {
            // The mount is checked before any dialog appears, so no prompt is shown for a bookmark
            // that is already unmounted.
            final Filesystem fs = FilesystemMountRegistry.get().get(bookmark);
            if(null == fs) {
                // Gone in the meantime
                return;
            }
            // The alert is built and shown through the controller's invoke as a main action,
            // because NSAlert is AppKit UI.
            controller.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    final NSAlert alert = NSAlert.alert(MessageFormat.format(LocaleFactory.localizedString("Disconnect from {0}",
                                    "Localizable"), BookmarkNameProvider.toString(bookmark)),
                            LocaleFactory.localizedString("The connection will be closed.", "Localizable"),
                            LocaleFactory.localizedString("Disconnect", "Main"),
                            LocaleFactory.localizedString("Cancel", "Alert"), null);
                    // Warning style
                    alert.setAlertStyle(0);
                    controller.alert(alert, new SheetCallback() {
                        @Override
                        public void callback(final int returncode) {
                            // Only DEFAULT_OPTION disconnects. Cancel, or any other return code,
                            // leaves the mount untouched.
                            switch(returncode) {
                                case SheetCallback.DEFAULT_OPTION:
                                    proxy.disconnect(bookmark);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void disconnect(final Host bookmark) {
        // A null result means the filesystem was unmounted between the menu action and this call,
        // so there is nothing to do.
        final Filesystem fs = mounts.get(bookmark);
        if(null == fs) {
            // Gone in the meantime
            return;
        }
        this.disconnect(fs);
    }

    /**
     * The default completion callback logs the unmount and flags the menu again, so it is rebuilt
     * once the unmount has actually finished.
     */
    protected void disconnect(final Filesystem fs) {
        disconnect(fs, new FilesystemUnmountBackgroundAction.Callback() {
            @Override
            public void done(final Filesystem fs) {
                log.info("Unmounted filesystem {}", fs);
                bookmarkMenuDelegate.setNeedsUpdate(true);
            }
        });
    }

    /**
     * Schedules the unmount and flags the menu at once, then returns the future so callers can
     * wait for the result. For example, doDelete chains unpairing on the callback.
     */
    protected Future<Boolean> disconnect(final Filesystem fs, final FilesystemUnmountBackgroundAction.Callback callback) {
        Future<Boolean> action = background(new FilesystemUnmountBackgroundAction(this, fs, callback));
        bookmarkMenuDelegate.setNeedsUpdate(true);
        return action;
    }

    public void log(final TranscriptListener.Type type, final String message) {
        transcript.log(type, message);
    }

    public void delete(final Collection<Host> collection, final Host bookmark) {
        // Builds the question, then a second line with a bullet and the bookmark name, for example
        // "Do you want to delete the selected bookmark?" followed by "• name".
        final String message = String.format("%s\n%s %s",
                LocaleFactory.localizedString("Do you want to delete the selected bookmark?", "Localizable"),
                Character.toString('\u2022'), BookmarkNameProvider.toString(bookmark)
        );
        final NSAlert alert = NSAlert.alert(LocaleFactory.localizedString("Delete Bookmark", "Main"), message,
                LocaleFactory.localizedString("Delete", "Main"),
                LocaleFactory.localizedString("Cancel", "Alert"),
                null);
        alert(alert, new SheetCallback() {
            @Override
            public void callback(int returncode) {
                // Only the default Delete button deletes. Cancel leaves the bookmark in the
                // collection.
                if(SheetCallback.DEFAULT_OPTION == returncode) {
                    doDelete(collection, bookmark);
                }
            }
        });
    }

    /**
     * Removes the bookmark from the collection first. If it is not mounted, unpairing starts at
     * once. If it is mounted, unpairing waits until the unmount callback runs and uses the host
     * from the unmounted filesystem.
     */
    protected void doDelete(Collection<Host> collection, Host bookmark) {
        // Remove from collection
        collection.remove(bookmark);

        final Filesystem fs = mounts.get(bookmark);
        if(null == fs) {
            // Remove pairing
            background(new UnpairBackgroundAction(bookmark));
        }
        else {
            disconnect(fs, new FilesystemUnmountBackgroundAction.Callback() {
                @Override
                public void done(Filesystem fs) {
                    // Remove pairing
                    background(new UnpairBackgroundAction(fs.getHost()));
                }
            });
        }
    }

    /**
     * Filter menu item
     */
    public void searchFieldTextDidChange(NSNotification notification) {
        // Runs for each NSControlTextDidChangeNotification from the search field registered in the
        // constructor, and reapplies the current filter text to the main menu.
        log.debug("Update menu {}", mainMenu);
        bookmarkMenuDelegate.filter(mainMenu, searchController.getFilter());
    }

    public void updateMenuClicked(final ID sender) {
        updater.check(false);
    }

    public void addBookmarkMenuClicked(final ID sender) {
        // The new bookmark uses the protocol named by connection.protocol.default.
        final Host bookmark = new Host(ProtocolFactory.get().forName(preferences.getProperty("connection.protocol.default")));
        // When adding and editing are both enabled, the bookmark is stored first and then edited
        // in the bookmark sheet. Otherwise it connects at once, and the bookmark is added to the
        // collection only when the reveal service's reveal is called.
        if(preferences.getBoolean("menu.bookmark.add.enable")
                &&
                preferences.getBoolean("menu.bookmark.edit.enable")) {
            bookmarks.add(bookmark);
            final SheetController c = StatusBarBookmarkController.Factory.create(this, bookmarks, bookmark);
            this.alert(c, new StatusBarBookmarkController.BookmarkWindowAlertRunner(this, c));
        }
        else {
            this.connect(bookmark, new PreferenceRevealService() {
                @Override
                public boolean reveal(final Local local, final boolean select) {
                    bookmarks.add(bookmark);
                    return super.reveal(local, select);
                }
            });
        }
    }

    public void aboutMenuClicked(ID sender) {
        NSApplication application = NSApplication.sharedApplication();
        application.activateIgnoringOtherApps(true);
        application.orderFrontStandardAboutPanelWithOptions(
                NSDictionary.dictionaryWithObjectsForKeys(
                        NSArray.arrayWithObjects(String.format("%s\n%s",
                                preferences.getProperty("application.copyright"),
                                LicenseFactory.find().getEntitlement()
                        )),
                        NSArray.arrayWithObjects("Copyright")
                )
        );
    }

    public void quitMenuClicked(ID sender) {
        // Force termination
        NSApplication app = NSApplication.sharedApplication();
        // Ends any running modal session before terminating, so an open modal dialog does not hold
        // up the quit.
        app.abortModal();
        app.terminate(sender);
    }

    public void helpMenuClicked(ID sender) {
        // Open support site
        BrowserLauncherFactory.get().open(
                ProviderHelpServiceFactory.get().help());
    }

    public void quotaMenuClicked(ID sender) {
        // Uses the default protocol's quota.notification.url when that property is not blank.
        // Otherwise it opens the protocol's help page from DefaultProviderHelpService.
        Protocol protocol = ProtocolFactory.get().forName(preferences
                .getProperty("connection.protocol.default"));
        BrowserLauncherFactory.get().open(
                StringUtils.isNotBlank(protocol.getProperties()
                .get("quota.notification.url"))
                        ? protocol.getProperties().get("quota.notification.url")
                        : new DefaultProviderHelpService().help(protocol)
        );
    }

    public void preferencesMenuClicked(ID sender) {
        PreferencesController c = StatusBarPreferencesController.Factory.instance();
        c.display();
    }

    public void resumeSyncClicked(ID sender) {
        // The stored flag is cleared first, so connections made from now on start unpaused.
        preferences.setProperty("fs.sync.queue.paused", false);

        // Send resume message to all active filesystem session queues
        final Set<Filesystem> mounted = mounts.values();
        for(Filesystem fs : mounted) {
            fs.resume(Filesystem.Resume.user);
        }
        // With nothing mounted, no filesystem was resumed, so the icon is set to idle directly.
        if(mounted.isEmpty()) {
            statusBarIconListener.refresh(SyncQueue.Status.idle);
        }
        bookmarkMenuDelegate.setNeedsUpdate(true);
    }

    /**
     * Pauses every mounted filesystem for the user reason, then stores the paused flag. With
     * nothing mounted, it shows the paused icon directly, mirroring resumeSyncClicked.
     */
    public void pauseSyncClicked(ID sender) {
        final Set<Filesystem> mounted = mounts.values();
        for(Filesystem fs : mounted) {
            fs.pause(Filesystem.Pause.user);
        }
        // Update state for future connections
        preferences.setProperty("fs.sync.queue.paused", true);
        if(mounted.isEmpty()) {
            statusBarIconListener.refresh(SyncQueue.Status.paused);
        }
        bookmarkMenuDelegate.setNeedsUpdate(true);
    }

    public void revealRecentMenuItemClicked(NSMenuItem sender) {
        // Reveal in Finder or file manager for windows
        RevealServiceFactory.get().reveal(LocalFactory.get(sender.representedObject()));
    }

    public void openRecentMenuItemClicked(NSMenuItem sender) {
        // Open with application for default file type
        ApplicationLauncherFactory.get().open(LocalFactory.get(sender.representedObject()));
    }

    public void clearMenuItemClicked(NSMenuItem sender) {
        // Clears the recent-file history of each currently mounted filesystem only. History of
        // unmounted bookmarks is not touched.
        final Set<Filesystem> mounted = mounts.values();
        for(Filesystem fs : mounted) {
            final FileHistory history = fs.getHistory();
            history.clear();
        }
        bookmarkMenuDelegate.setNeedsUpdate(true);
    }

    /**
     * Toggles the activity window. The app is activated before the window is shown so that it
     * comes to the front.
     */
    public void activityMenuClicked(ID sender) {
        final WindowController c = ActivityControllerFactory.get();
        if(c.isVisible()) {
            c.close();
        }
        else {
            NSApplication.sharedApplication().activateIgnoringOtherApps(true);
            c.display();
        }
    }

    @Override
    public boolean validateMenuItem(final NSMenuItem item) {
        // Only the add-bookmark item can be disabled. When menu.bookmark.add.limit is true it is
        // enabled only while the bookmark collection is empty, so at most one bookmark can be
        // added from the menu. Every other item is always enabled.
        final Selector action = item.action();
        if(Foundation.selector("addBookmarkMenuClicked:")
                .equals(action)) {
            if(preferences.getBoolean("menu.bookmark.add.limit")) {
                return bookmarks.isEmpty();
            }
        }
        return true;
    }

    @Override
    public AlertRunner alertFor(final SheetController sheet) {
        // When alert.popover.enable is true, sheets appear as popovers anchored to the status
        // item. Otherwise the inherited runner is used.
        if(preferences.getBoolean("alert.popover.enable")) {
            return new OcclusionStatePopoverAlertRunner(this, sheet);
        }
        return super.alertFor(sheet);
    }

    public NSStatusBar statusBar() {
        return statusBar;
    }

    public NSStatusItem statusItem() {
        return statusItem;
    }

    /**
     * Shows the popover from the status item button, but waits until the button's window is
     * reported visible.
     */
    public static class OcclusionStatePopoverAlertRunner extends ProxyController.PopoverAlertRunner {
        private final StatusBarController controller;
        private final NSStatusItem statusItem;

        public OcclusionStatePopoverAlertRunner(final StatusBarController controller, final SheetController sheet) {
            super(controller.statusItem.button(), sheet);
            this.controller = controller;
            this.statusItem = controller.statusItem;
        }

        @Override
        public void alert(final NSWindow sheet, final SheetCallback callback) {
            // Occlusion state flag 2 marks the window as visible
            if((statusItem.button().window().occlusionState() & 2) != 2) {
                log.warn("Delay display of popover with status bar item occlusion state {}}", statusItem.button().window().occlusionState());
                // Waiting for status item to become visible
                new Timer("popover").schedule(new TimerTask() {
                    @Override
                    public void run() {
                        controller.invoke(new DefaultMainAction() {
                            @Override
                            public void run() {
                                alert(sheet, callback);
                            }
                        });
                    }
                }, 500L);
            }
            else {
                super.alert(sheet, callback);
            }
        }
    }
}
