/*
 * Runs a macOS status-bar application and serves as its AppKit application delegate. main installs
 * the preferences, locale and protocols, creates the single delegate, and blocks in the AppKit
 * event loop. AppKit callbacks then drive the work: applicationWillFinishLaunching loads the
 * collections, wires the mount registry listeners and creates the controller, and
 * applicationDidFinishLaunching handles the first-run bookmark and the license shutdown timer.
 * Later callbacks handle opened files, URL Apple Events, Finder unmount, sleep and wake
 * notifications, and termination. Termination is delayed until every mounted filesystem has
 * unmounted. The bookmark collection, the mount registry and the controller are shared by all of
 * these paths.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.SheetController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSAppleEventDescriptor;
import ch.cyberduck.binding.foundation.NSAppleEventManager;
import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.CrashReporter;
import ch.cyberduck.core.CredentialsConfiguratorFactory;
import ch.cyberduck.core.DefaultPathKindDetector;
import ch.cyberduck.core.HistoryCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostParser;
import ch.cyberduck.core.HostReaderFactory;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.MonitorFolderHostCollection;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathRelativizer;
import ch.cyberduck.core.ProfileReaderFactory;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.ProtocolFactory;
import ch.cyberduck.core.Scheme;
import ch.cyberduck.core.SessionsCollection;
import ch.cyberduck.core.aquaticprime.InvalidLicenseException;
import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseFactory;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;
import ch.cyberduck.core.bonjour.NotificationRendezvousListener;
import ch.cyberduck.core.bonjour.Rendezvous;
import ch.cyberduck.core.bonjour.RendezvousCollection;
import ch.cyberduck.core.bonjour.RendezvousFactory;
import ch.cyberduck.core.ctera.CteraProtocol;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.HostParserException;
import ch.cyberduck.core.importer.CloudMounterBookmarkCollection;
import ch.cyberduck.core.importer.Expandrive3BookmarkCollection;
import ch.cyberduck.core.importer.Expandrive4BookmarkCollection;
import ch.cyberduck.core.importer.Expandrive5BookmarkCollection;
import ch.cyberduck.core.importer.Expandrive6BookmarkCollection;
import ch.cyberduck.core.importer.Expandrive7BookmarkCollection;
import ch.cyberduck.core.importer.ThirdpartyBookmarkCollection;
import ch.cyberduck.core.importer.Transmit4BookmarkCollection;
import ch.cyberduck.core.importer.Transmit5BookmarkCollection;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.local.ApplicationLauncher;
import ch.cyberduck.core.local.ApplicationLauncherFactory;
import ch.cyberduck.core.local.BrowserLauncherFactory;
import ch.cyberduck.core.local.DefaultLocalDirectoryFeature;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.local.TemporaryFileService;
import ch.cyberduck.core.local.TemporaryFileServiceFactory;
import ch.cyberduck.core.logging.LoggerPrintStream;
import ch.cyberduck.core.notification.NotificationService;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.oauth.OAuth2TokenListenerRegistry;
import ch.cyberduck.core.preferences.ApplicationLoginRegistry;
import ch.cyberduck.core.preferences.ApplicationLoginRegistryFactory;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;
import ch.cyberduck.core.serviceloader.AutoServiceLoaderFactory;
import ch.cyberduck.core.threading.AbstractBackgroundAction;
import ch.cyberduck.core.threading.ActionOperationBatcher;
import ch.cyberduck.core.threading.AutoreleaseActionOperationBatcher;
import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.BackgroundActionRegistry;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.updater.NotificationServiceUpdateHandler;
import ch.cyberduck.core.updater.PeriodicUpdateChecker;
import ch.cyberduck.core.updater.PeriodicUpdateCheckerFactory;
import ch.cyberduck.core.urlhandler.SchemeHandler;
import ch.cyberduck.core.urlhandler.SchemeHandlerFactory;
import ch.iterate.mountainduck.DefaultsProxyLocale;
import ch.iterate.mountainduck.ShutdownTimer;
import ch.iterate.mountainduck.ShutdownTimerFactory;
import ch.iterate.mountainduck.bookmarks.DefaultConnectModeMigrator;
import ch.iterate.mountainduck.bookmarks.UnsupportedConnectModeMigrator;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.DisabledConnectCallback;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;
import ch.iterate.mountainduck.fs.FilesystemUnmountBackgroundAction;
import ch.iterate.mountainduck.fs.NotificationFilesystemMountRegistryListener;
import ch.iterate.mountainduck.fs.SchedulerMountRegistryListener;
import ch.iterate.mountainduck.fs.SessionSerializationFilesystemMountRegistryListener;
import ch.iterate.mountainduck.fs.SidebarFilesystemListener;
import ch.iterate.mountainduck.fs.UnpairBackgroundAction;
import ch.iterate.mountainduck.nativity.FinderContextMenuService;
import ch.iterate.mountainduck.nativity.FinderImageFileIconService;
import ch.iterate.mountainduck.nativity.NativityControlFactory;
import ch.iterate.mountainduck.nativity.NativityFilesystemMountListener;
import ch.iterate.mountainduck.preferences.ApplicationUserDefaultsPreferences;
import ch.iterate.mountainduck.registration.LicenseVerifierChain;
import ch.iterate.mountainduck.registration.UpgradeLicenseVerifier;
import ch.iterate.mountainduck.service.CacheDirectoryTemporaryFileService;
import ch.iterate.mountainduck.service.DisabledRevealService;
import ch.iterate.mountainduck.service.JmxThreadDumpService;
import ch.iterate.mountainduck.service.PreferenceRevealService;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupService;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupServiceFactory;
import ch.iterate.mountainduck.updater.PauseSyncUpdateHandler;

import com.liferay.nativity.control.MessageListener;
import com.liferay.nativity.control.NativityControl;
import com.liferay.nativity.control.NativityMessage;

import java.net.URI;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.cocoa.foundation.NSUInteger;

import sun.misc.Signal;

/**
 * Main application 
 */
public class StatusBarApplication extends ProxyController implements NSApplication.Delegate {
    /**
     * Besides the logger, loading the class runs the static initializer below once, before main.
     * It closes the old standard error stream before a logger-backed stream replaces it, logs
     * uncaught exceptions on every thread by default, and writes a thread dump whenever the
     * process receives the USR1 signal.
     */
    private static final Logger log = LogManager.getLogger(StatusBarApplication.class.getName());

    static {
        // Close default error stream before replacing it
        System.err.close();
        // Redirect standard error output stream to logger
        System.setErr(new LoggerPrintStream());
        // install default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
        // Dump threads on SIGUSR1
        Signal.handle(new Signal("USR1"), sig -> new JmxThreadDumpService().dump());
    }

    /**
     * Used only for its notification center. Observers for unmount, sleep and wake are added in
     * applicationWillFinishLaunching, and all of them are removed together in
     * applicationWillTerminate by this delegate's id.
     */
    private final NSWorkspace workspace = NSWorkspace.sharedWorkspace();

    /**
     * Read when the delegate is constructed, so main must install the user-defaults preferences
     * through PreferencesFactory.set first. Every preference lookup in this class then reads that
     * same instance.
     */
    private final Preferences preferences = PreferencesFactory.get();

    /**
     * Shared registry of mounted filesystems. It is looked up by bookmark (get) and by local path
     * (lookup), and it is used for Finder observation, notifications, sleep and wake, and
     * termination.
     */
    private final FilesystemMountRegistry registry = FilesystemMountRegistry.get();
    /**
     * Kept as a field, not created inline like the other registry listeners, because
     * checkTerminate must remove this exact instance. It is added only when browser.serialize is
     * set.
     */
    private final FilesystemMountRegistry.Listener serializeListener = new SessionSerializationFilesystemMountRegistryListener();
    /**
     * Handlers are attached and checks started in applicationWillFinishLaunching. The checker is
     * unregistered in applicationWillTerminate.
     */
    private final PeriodicUpdateChecker updater = PeriodicUpdateCheckerFactory.get(this);

    /**
     * Finder integration is connected only when fs.sync.mode.enabled lists the selective or online
     * connect mode. Otherwise a DisabledNativityControl is used, so the listener registrations,
     * badging and disconnect calls elsewhere need no mode check.
     */
    private final NativityControl nativity = preferences.getList("fs.sync.mode.enabled").contains(ConnectMode.selective.name())
            || preferences.getList("fs.sync.mode.enabled").contains(ConnectMode.online.name()) ? NativityControlFactory.get()
            : new NativityControlFactory.DisabledNativityControl();

    /**
     * These default collections are loaded in applicationWillFinishLaunching. The sessions
     * collection is loaded there only when browser.serialize is set.
     */
    private final BookmarkCollection bookmarks = BookmarkCollection.defaultCollection();
    private final HistoryCollection history = HistoryCollection.defaultCollection();
    private final RendezvousCollection bonjour = RendezvousCollection.defaultCollection();
    private final SessionsCollection sessions = SessionsCollection.defaultCollection();

    /**
     * This service is separate from the one returned by TemporaryFileServiceFactory. Both are shut
     * down in applicationWillTerminate.
     */
    private final TemporaryFileService cache = new CacheDirectoryTemporaryFileService();

    /**
     * Null until applicationWillFinishLaunching creates it. Every later AppKit callback that uses
     * it, for opened files, URLs, unmounts and termination, depends on that method having run
     * first.
     */
    private StatusBarController controller;

    /**
     * Private so that only main creates the instance, after preferences are installed, because the
     * field initializers read them.
     */
    private StatusBarApplication() {
    }

    /**
     * Does not return until app.run() ends the AppKit event loop. The batcher is drained in
     * finally, so its pending work is processed even when setup throws.
     */
    public static void main(final String... arguments) {
        final ActionOperationBatcher batcher = new AutoreleaseActionOperationBatcher(1);
        try {
            // The shared application must exist before its activation policy and delegate can be
            // set below.
            final NSApplication app = NSApplication.sharedApplication();
            final Preferences preferences = new ApplicationUserDefaultsPreferences();
            PreferencesFactory.set(preferences);
            log.info("Using core version {}", new Preferences.Version());
            LocaleFactory.set(new DefaultsProxyLocale(LocaleFactory.get()));
            // Shows a Dock icon (regular policy) only when application.dock.icon.enable is set;
            // otherwise the accessory policy runs the app without one.
            app.setActivationPolicy(preferences.getBoolean("application.dock.icon.enable") ?
                    NSApplication.NSApplicationActivationPolicy.NSApplicationActivationPolicyRegular.ordinal()
                    : NSApplication.NSApplicationActivationPolicy.NSApplicationActivationPolicyAccessory.ordinal());
            final ProtocolFactory protocols = ProtocolFactory.get();
            // Service-loaded protocols are registered and loaded before the delegate is created,
            // so the bookmarks read during launch can resolve their protocols.
            for(Protocol p : AutoServiceLoaderFactory.<Protocol, Object>get().load(Protocol.class)) {
                protocols.register(p);
            }
            protocols.load();
            // The delegate must be set before run(), so that AppKit delivers the launch
            // notifications to it.
            final StatusBarApplication delegate = new StatusBarApplication();
            app.setDelegate(delegate.id());
            app.activateIgnoringOtherApps(false);
            app.run();
        }
        finally {
            batcher.operate();
        }
    }

    /**
     * Dispatches on the extension of an existing file: duck bookmarks, cyberduckprofile connection
     * profiles and mountainducklicense keys. A missing file returns false. An existing file
     * returns true unless reading or copying fails; this includes files with other extensions and
     * licenses that fail verification.
     */
    @Override
    public boolean application_openFile(final NSApplication app, final String filename) {
        log.debug("Open file {}", filename);
        // LocalFactory wraps the path; existence is checked before the extension is examined.
        final Local f = LocalFactory.get(filename);
        if(f.exists()) {
            if("duck".equals(f.getExtension())) {
                // Open bookmark file
                try {
                    final Host bookmark = HostReaderFactory.get().read(f);
                    // The reader returns null when the file holds no bookmark, and that is
                    // reported to AppKit as a failed open.
                    if(null == bookmark) {
                        // No bookmark for file found
                        return false;
                    }
                    // Save new bookmark
                    if(!bookmarks.contains(bookmark)) {
                        // A new bookmark is saved first. The editor sheet opens only when both
                        // adding and editing bookmarks are enabled in the menu preferences;
                        // otherwise the bookmark connects straight away. A bookmark that is
                        // already known always connects.
                        bookmarks.add(bookmark);
                        if(preferences.getBoolean("menu.bookmark.add.enable")
                                && preferences.getBoolean("menu.bookmark.edit.enable")) {
                            final SheetController c = StatusBarBookmarkController.Factory.create(controller, bookmarks, bookmark);
                            controller.alert(c, new StatusBarBookmarkController.BookmarkWindowAlertRunner(controller, c));
                        }
                        else {
                            controller.connect(bookmark);
                        }
                    }
                    else {
                        controller.connect(bookmark);
                    }
                    return true;
                }
                catch(AccessDeniedException e) {
                    // A read failure is only logged, and AppKit is told the open failed.
                    log.error(e.getMessage());
                    return false;
                }
            }
            else if("cyberduckprofile".equals(f.getExtension())) {
                try {
                    final Protocol profile = ProfileReaderFactory.get().read(f);
                    if(null != profile) {
                        // A disabled profile is neither registered nor copied, but the open still
                        // counts as handled and returns true.
                        if(profile.isEnabled()) {
                            log.debug("Register profile {}", profile);
                            ProtocolFactory.get().register(profile);
                            // The profiles folder under the support directory is created if needed
                            // before the profile file is copied into it under its own name.
                            final Local profiles = LocalFactory.get(SupportDirectoryFinderFactory.get().find(),
                                    preferences.getProperty("profiles.folder.name"));
                            new DefaultLocalDirectoryFeature().mkdir(profiles);
                            f.copy(LocalFactory.get(profiles, f.getName()));
                            // The new bookmark uses the profile's default hostname and port. It is
                            // saved and opened in the editor without checking the menu preferences
                            // that gate the bookmark branch.
                            final Host bookmark = new Host(profile, profile.getDefaultHostname(), profile.getDefaultPort());
                            bookmarks.add(bookmark);
                            final SheetController c = StatusBarBookmarkController.Factory.create(controller, bookmarks, bookmark);
                            controller.alert(c, new StatusBarBookmarkController.BookmarkWindowAlertRunner(controller, c));
                        }
                        return true;
                    }
                    return false;
                }
                catch(AccessDeniedException e) {
                    log.error(e.getMessage());
                    return false;
                }
            }
            else if("mountainducklicense".equals(f.getExtension())) {
                final License l = LicenseFactory.get(f);
                // Verification runs through a chain built from the license and an
                // UpgradeLicenseVerifier. A failure is reported only through the callback's
                // warning alert, after which the method still returns true.
                if(new LicenseVerifierChain(l,
                        new UpgradeLicenseVerifier(l)
                ).verify(new LicenseVerifierCallback() {
                    @Override
                    public void failure(final InvalidLicenseException failure) {
                        // The alert shows the failure message and detail with a single Continue
                        // button and a help button.
                        final NSAlert alert = NSAlert.alert(failure.getMessage(),
                                failure.getDetail(),
                                LocaleFactory.localizedString("Continue", "Credentials"), null, null);
                        alert.setAlertStyle(NSAlert.NSWarningAlertStyle);
                        alert.setShowsHelp(true);
                        controller.alert(alert);
                    }
                })) {
                    try {
                        // A verified key is copied into the support directory under its own file
                        // name before the confirmation is shown.
                        f.copy(LocalFactory.get(SupportDirectoryFinderFactory.get().find(), f.getName()));
                        final NSAlert alert = NSAlert.alert(l.getEntitlement(),
                                LocaleFactory.localizedString("Thanks for your purchase!", "Registration")
                                        + "\n\n" + LocaleFactory.localizedString("Your registration key has been copied to the Application Support folder.", "License"),
                                LocaleFactory.localizedString("Continue", "Credentials"), null, null);
                        alert.setAlertStyle(NSAlert.NSInformationalAlertStyle);
                        // The switch has only a default branch, so the shutdown timer is
                        // unregistered whichever button closes the alert.
                        switch(controller.alert(alert)) {
                            default:
                                ShutdownTimerFactory.get(controller).unregister();
                                break;
                        }
                    }
                    catch(AccessDeniedException e) {
                        log.error(e.getMessage());
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean application_openTempFile(final NSApplication app, final String filename) {
        return false;
    }

    @Override
    public boolean applicationShouldOpenUntitledFile(final NSApplication app) {
        return false;
    }

    @Override
    public boolean applicationOpenUntitledFile(NSApplication app) {
        return false;
    }

    @Override
    public boolean applicationShouldHandleReopen_hasVisibleWindows(final NSApplication app, final boolean flag) {
        return true;
    }

    /**
     * Relays Finder folder observation to the mounted filesystem. One instance is registered per
     * command name, but either instance handles both commands, so the behaviour does not depend on
     * which listener receives a message.
     */
    private static final class FolderObservingMessageListener extends MessageListener {
        private final FilesystemMountRegistry registry;

        public FolderObservingMessageListener(final FilesystemMountRegistry registry, final String command) {
            super(command);
            this.registry = registry;
        }

        @Override
        public NativityMessage onMessage(final NativityMessage message) {
            switch(message.getCommand()) {
                case "startObservingFolder":
                case "endObservingFolder":
                    // Folders that lie under no registered mount give a null filesystem and are
                    // ignored.
                    Local observed = LocalFactory.get(message.getValue().toString());
                    Filesystem fs = registry.lookup(observed);
                    if(fs != null) {
                        // The observed folder's path relative to the mount point is composed under
                        // the filesystem's working directory as a directory path. For example,
                        // mount point /Volumes/Share and observed folder /Volumes/Share/docs/a
                        // give the relative path docs/a below the workdir.
                        final Path directory = fs.getComposer().compose(fs.getOperations().getWorkdir(),
                                PathRelativizer.relativize(fs.getMountpoint().getAbsolute(), observed.getAbsolute()),
                                EnumSet.of(AbstractPath.Type.directory));
                        // startObservingFolder turns monitoring on; endObservingFolder turns it
                        // off for the same directory.
                        fs.monitor(directory, message.getCommand().equals("startObservingFolder"));
                    }
                    break;
            }
            // Always returns null, for handled commands and for any other command that falls
            // through the switch.
            return null;
        }
    }

    /**
     * Runs after applicationWillFinishLaunching, so bookmarks are loaded and the controller
     * exists. On a first run with no bookmarks and browser.open.untitled set, an untitled bookmark
     * for the connection.protocol.default protocol is either saved and edited or connected
     * directly. The license found at launch always registers the shutdown timer.
     */
    @Override
    public void applicationDidFinishLaunching(NSNotification notification) {
        final Host firstBookmark;
        if(bookmarks.isEmpty()) {
            if(preferences.getBoolean("browser.open.untitled")) {
                final ProtocolFactory protocols = ProtocolFactory.get();

                // Create untitled bookmark
                firstBookmark = new Host(protocols.forName(preferences.getProperty("connection.protocol.default")));
                // Same gate as for opened bookmark files: both menu preferences must allow adding
                // and editing before the editor sheet opens.
                if(preferences.getBoolean("menu.bookmark.add.enable")
                        && preferences.getBoolean("menu.bookmark.edit.enable")) {
                    bookmarks.add(firstBookmark);
                    // Edit new bookmark
                    final SheetController c = StatusBarBookmarkController.Factory.create(controller, bookmarks, firstBookmark);
                    controller.alert(c, new StatusBarBookmarkController.BookmarkWindowAlertRunner(controller, c));
                }
                else {
                    // Connect and save the bookmark once the mount is revealed
                    controller.connect(firstBookmark, new PreferenceRevealService() {
                        @Override
                        public boolean reveal(final Local local, final boolean select) {
                            bookmarks.add(firstBookmark);
                            return super.reveal(local, select);
                        }
                    });
                }
            }
        }
        // Schedule shutdown depending on license
        final License license = LicenseFactory.find();
        log.info("Registered to {}", license);
        // The timer is registered with whatever LicenseFactory.find returns. Opening a verified
        // license file later unregisters it.
        final ShutdownTimer shutdown = ShutdownTimerFactory.get(controller);
        shutdown.register(license);
    }

    /**
     * Builds the runtime wiring before launch completes, and the order matters. Collections are
     * loaded and migrated before cache cleanup, import and the controller use them. Registry
     * listeners are attached before anything can mount. The controller is created before the
     * notification callbacks, session restore and bookmark folder listeners that call it.
     */
    @Override
    public void applicationWillFinishLaunching(NSNotification notification) {
        // Load bookmarks
        try {
            // An AccessDeniedException from any of these loads is only logged. Launch then
            // continues with whatever had been loaded before the failure.
            history.load();
            bonjour.load();
            bookmarks.load();
        }
        catch(AccessDeniedException e) {
            log.error("Failure {} loading bookmarks", e.toString());
        }
        if(preferences.getBoolean("bookmark.migrate.enable")) {
            // The default migrator is given the online and selective modes. Unsupported connect
            // modes are migrated separately when their own preference is set.
            new DefaultConnectModeMigrator(Arrays.asList(ConnectMode.online, ConnectMode.selective)).migrate(bookmarks);
        }
        if(preferences.getBoolean("bookmark.migrate.unsupported.enable")) {
            new UnsupportedConnectModeMigrator().migrate(bookmarks);
        }
        // Remove local cache from deleted bookmarks
        if(preferences.getBoolean("fs.sync.cache.cleanup.enable")) {
            this.background(new AbstractBackgroundAction<Void>() {
                @Override
                public Void run() throws BackgroundException {
                    // Each connect mode gets its own cleanup service, run with prompting disabled.
                    // A failure in one mode is logged and the remaining modes still run.
                    for(ConnectMode mode : ConnectMode.values()) {
                        final LocalCacheCleanupService service = LocalCacheCleanupServiceFactory.get(mode);
                        log.debug("Cleanup local cache for {} with {}", mode, service);
                        try {
                            service.cleanup(bookmarks, LocalCacheCleanupService.Prompt.disabled);
                        }
                        catch(BackgroundException e) {
                            log.error("Failure {} cleaning up local cache with {}", e.toString(), service);
                        }
                    }
                    return null;
                }
            });
        }
        // Import third party bookmarks
        if(preferences.getBoolean("bookmark.importer.enable")) {
            // Bookmarks are read in the action's run, and any import prompts come from its
            // cleanup; see ImporterBackgroundAction.
            this.background(new ImporterBackgroundAction());
        }
        // Register listener for mounting volumes
        if(preferences.getBoolean("finder.sidebar.favourite.enable")) {
            registry.addListener(new SidebarFilesystemListener());
        }
        // The notification and scheduler listeners are always added. The sidebar listener and the
        // shared serialization listener depend on their preferences.
        registry.addListener(new NotificationFilesystemMountRegistryListener());
        if(preferences.getBoolean("browser.serialize")) {
            registry.addListener(serializeListener);
        }
        registry.addListener(new SchedulerMountRegistryListener());
        // Each listener is registered under one Finder command name, and each resolves the
        // observed folder to its filesystem through the shared registry.
        nativity.registerMessageListener(new FolderObservingMessageListener(registry, "startObservingFolder"));
        nativity.registerMessageListener(new FolderObservingMessageListener(registry, "endObservingFolder"));
        final FinderImageFileIconService badger = new FinderImageFileIconService(nativity);
        // The controller needs the Finder icon badger built on the nativity control. It must exist
        // before the notification callback, context menu service and session restore below use it.
        this.controller = new StatusBarController(bookmarks, history, bonjour, badger, updater);
        // Add shutdown hook.
        this.addShutdownHook();
        // Callback for clicked notifications
        final NotificationService notifications = NotificationServiceFactory.get();
        // A clicked notification carries an identifier. A URL opens in the browser, and a bookmark
        // identifier reveals that bookmark's mount point. Any other non-blank value is treated as
        // a local file path inside a mounted volume.
        notifications.addListener(new NotificationService.Listener() {
            @Override
            public void callback(final String identifier) {
                if(Scheme.isURL(identifier)) {
                    BrowserLauncherFactory.get().open(identifier);
                }
                else {
                    final Host bookmark = bookmarks.lookup(identifier);
                    if(null == bookmark) {
                        if(StringUtils.isNotBlank(identifier)) {
                            log.warn("No bookmark for {}", identifier);
                            final Local file = LocalFactory.get(identifier);
                            final Filesystem fs = registry.lookup(file);
                            if(null == fs) {
                                log.warn("No filesystem for {}", file);
                                return;
                            }
                            final RevealService service = fs.getRevealService();
                            // A file is always revealed with selection; a folder is selected only
                            // when mount.reveal.url.select is set.
                            service.reveal(file, file.isFile() || preferences.getBoolean("mount.reveal.url.select"));
                        }
                    }
                    else {
                        final Filesystem fs = registry.get(bookmark);
                        if(null == fs) {
                            log.warn("No filesystem for {}", bookmark);
                            return;
                        }
                        final RevealService service = fs.getRevealService();
                        // A failed reveal of the mount point is only logged.
                        if(!service.reveal(fs.getMountpoint(), preferences.getBoolean("mount.reveal.url.select"))) {
                            log.warn("Failure revealing {} in {}", fs.getMountpoint(), fs);
                        }
                    }
                }
            }
        });
        // Listen for commands from Finder context menu
        log.info("Connect to control {}", nativity);
        // The context menu service is bound to the controller and the nativity control, and it is
        // attached as a registry listener.
        registry.addListener(new NativityFilesystemMountListener(new FinderContextMenuService(this.controller, nativity)));
        // Background bonjour browser
        final Rendezvous rendezvous = RendezvousFactory.instance();
        rendezvous.addListener(new NotificationRendezvousListener(rendezvous) {
            @Override
            public void serviceResolved(final String identifier, final Host bookmark) {
                // Resolved Bonjour services produce notifications only while
                // rendezvous.notification.limit is above zero; with a limit of 0 they are dropped.
                if(preferences.getInteger("rendezvous.notification.limit") > 0) {
                    super.serviceResolved(identifier, bookmark);
                }
            }
        });
        this.background(new AbstractBackgroundAction<Void>() {
            @Override
            public Void run() {
                // Browsing is started through init in a background action rather than during the
                // launch callback.
                rendezvous.init();
                return null;
            }
        });
        // Each selector names a public method below. Rococoa resolves it to the Java method whose
        // name has the inner colons replaced by underscores and the trailing colon dropped, so
        // these names must stay in step with the selector strings.
        workspace.notificationCenter().addObserver(this.id(),
                Foundation.selector("finderWillUnmountNotification:"),
                "NSWorkspaceWillUnmountNotification",
                null);
        workspace.notificationCenter().addObserver(this.id(),
                Foundation.selector("workspaceWillSleep:"),
                "NSWorkspaceWillSleepNotification",
                null);
        workspace.notificationCenter().addObserver(this.id(),
                Foundation.selector("workspaceDidWake:"),
                "NSWorkspaceDidWakeNotification",
                null);
        if(preferences.getBoolean("browser.serialize")) {
            // Saved sessions are loaded in run. Cleanup then reconnects each session whose UUID
            // still matches a bookmark, using DisabledRevealService, and removes every entry
            // whether matched or not, so each saved session is restored at most once.
            this.background(new AbstractBackgroundAction<Void>() {
                @Override
                public Void run() throws BackgroundException {
                    sessions.load();
                    return null;
                }

                @Override
                public void cleanup() {
                    final Iterator<Host> iterator = sessions.iterator();
                    while(iterator.hasNext()) {
                        final Host host = bookmarks.lookup(iterator.next().getUuid());
                        if(host != null) {
                            log.info("New browser for saved session {}", host);
                            controller.connect(host, new DisabledRevealService());
                        }
                        iterator.remove();
                    }
                }
            });
        }
        // The main application is registered as a login item only when loginitem.enable is set,
        // and it is never unregistered here.
        final ApplicationLoginRegistry loginregistry = ApplicationLoginRegistryFactory.get();
        if(preferences.getBoolean("loginitem.enable")) {
            loginregistry.register(new Application(
                    preferences.getProperty("bundle.identifier"), preferences.getProperty("application.name")));
        }
        // The helper is identified as bundle.identifier plus .loginitem and named application.name
        // plus Helper. It is registered or unregistered on every launch so that it follows
        // finderextension.helper.enable.
        final Application helper = new Application(String.format("%s.loginitem",
                preferences.getProperty("bundle.identifier")), String.format("%s Helper", preferences.getProperty("application.name")));
        if(preferences.getBoolean("finderextension.helper.enable")) {
            loginregistry.register(helper);
        }
        else {
            loginregistry.unregister(helper);
        }
        final CrashReporter reporter = CrashReporter.create();
        // Check if last session was terminated with an exception
        log.info("Check for crash report");
        // Checks for a crash report from the previous run, using the website.crash property.
        reporter.checkForCrash(preferences.getProperty("website.crash"));
        // Both handlers are attached before the first check, so its result reaches them.
        // check(true) runs once at launch and register then schedules later checks; both happen
        // only when update.check is set.
        updater.addHandler(new NotificationServiceUpdateHandler(notifications, updater));
        updater.addHandler(new PauseSyncUpdateHandler());
        if(preferences.getBoolean("update.check")) {
            updater.check(true);
            updater.register();
        }
        final ProtocolFactory protocols = ProtocolFactory.get();
        // Listen for bookmark files added or removed
        bookmarks.addListener(new MonitorFolderHostCollection.HostFileListener() {
            @Override
            public void fileDeleted(final Host item) {
                // When a bookmark file is removed from the monitored folder and its host
                // preference allows it, an unmounted bookmark is unpaired at once. A mounted one
                // is disconnected first and unpaired only in the unmount callback, after the
                // filesystem is gone.
                if(HostPreferencesFactory.get(item).getBoolean("bookmarks.folder.monitor.disconnect.auto")) {
                    final Filesystem fs = registry.get(item);
                    if(null == fs) {
                        background(new UnpairBackgroundAction(item));
                    }
                    else {
                        controller.disconnect(fs, new FilesystemUnmountBackgroundAction.Callback() {
                            @Override
                            public void done(final Filesystem fs) {
                                // Unpair after unmount
                                background(new UnpairBackgroundAction(item));
                            }
                        });
                    }
                }
            }

            @Override
            public void fileCreated(final Host item) {
                // A new bookmark file connects automatically only when its host preference allows
                // it and it is not already mounted.
                if(HostPreferencesFactory.get(item).getBoolean("bookmarks.folder.monitor.connect.auto")) {
                    final Filesystem fs = registry.get(item);
                    if(null == fs) {
                        controller.connect(item);
                    }
                }
            }
        });
        final SchemeHandler schemeHandler = SchemeHandlerFactory.get();
        // Every scheme of every known protocol that is not a Scheme enum name gets this
        // application as its default handler. s3 is removed from the enum list before the
        // comparison, so a protocol scheme named s3 is registered too.
        for(final Protocol protocol : protocols.find()) {
            for(final String scheme : protocol.getSchemes()) {
                if(Arrays.stream(Scheme.values()).filter(Predicate.isEqual(Scheme.s3).negate()).noneMatch(s -> s.name().equals(scheme))) {
                    log.info("Register custom scheme {}", scheme);
                    schemeHandler.setDefaultHandler(new Application(preferences.getProperty("application.identifier")),
                            Collections.singletonList(scheme)
                    );
                }
            }
        }
        // Register Apple Events handler
        NSAppleEventManager.sharedAppleEventManager().setEventHandler_andSelector_forEventClass_andEventID(id(),
                Foundation.selector("handleGetURLEvent:withReplyEvent:"),
                kInternetEventClass, kAEGetURL);
    }

    /**
     * When the JVM shuts down, volumes are disconnected without a confirmation prompt. The
     * termination cleanup then runs with a null notification, which applicationWillTerminate never
     * reads.
     */
    private void addShutdownHook() {
        // Add shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            checkTerminate(NSApplication.sharedApplication(), false);
            applicationWillTerminate(null);
        }));
    }

    /**
     * Handles the workspace will-unmount notification. Notifications without NSDevicePath are
     * logged and ignored.
     */
    public void finderWillUnmountNotification(NSNotification notification) {
        log.debug("Received notification {} from workspace", notification.userInfo());
        if(null == notification.userInfo().objectForKey("NSDevicePath")) {
            log.warn("Missing NSDevicePath in notification dictionary");
            return;
        }
        final String device = notification.userInfo().objectForKey("NSDevicePath").toString();
        // For each filesystem with a mount point, the device is matched first against that mount
        // point and then against the local cache directory, which matches when it is a child of
        // the device path. Only the first match is disconnected.
        for(Filesystem fs : registry.values()) {
            if(null == fs.getMountpoint()) {
                continue;
            }
            if(LocalFactory.get(device).equals(fs.getMountpoint())) {
                // Find the mounted device in local filesystem
                log.info("Handle unmount notification from Finder.app for device {} with mount point {}", device, fs.getMountpoint());
                controller.disconnect(fs);
                break;
            }
            // LocalCache.EMPTY is compared by identity, so filesystems without a local cache are
            // skipped before their cache directory is read.
            if(LocalCache.EMPTY != fs.getLocalCache() && fs.getLocalCache().getDirectory().isChild(LocalFactory.get(device))) {
                // Find the mounted device in local cache
                log.info("Handle unmount notification from Finder.app for device {} with cache location {}", device, fs.getLocalCache());
                controller.disconnect(fs);
                break;
            }
        }
    }

    /**
     * Pauses every registered filesystem with the sleep reason.
     */
    public void workspaceWillSleep(NSNotification notification) {
        log.debug("Will sleep with notification {}", notification);
        for(Filesystem fs : registry.values()) {
            log.info("Pause {}", fs);
            fs.pause(Filesystem.Pause.sleep);
        }
    }

    /**
     * Resumes every registered filesystem with the auto reason, whether or not it was paused at
     * sleep.
     */
    public void workspaceDidWake(NSNotification notification) {
        log.debug("Did wake with notification {}", notification);
        for(Filesystem fs : registry.values()) {
            log.info("Resume {}", fs);
            fs.resume(Filesystem.Resume.auto);
        }
    }

    /**
     * Confirmation is asked only when browser.disconnect.confirm is set; the shutdown hook always
     * passes false.
     */
    public NSUInteger applicationShouldTerminate(final NSApplication app) {
        return checkTerminate(app, preferences.getBoolean("browser.disconnect.confirm"));
    }

    /**
     * Decides how AppKit terminates. OAuth token listeners are shut down first in every case. With
     * confirm set, the first busy volume brings up a disconnect prompt and NSTerminateLater is
     * returned; the prompt's disconnect answer replies true. Otherwise an empty registry
     * terminates at once, and every mounted volume is disconnected while a latch counts the
     * completed unmounts.
     */
    private NSUInteger checkTerminate(final NSApplication app, final boolean confirm) {
        // Shutdown OAuth token listeners
        final OAuth2TokenListenerRegistry oauth = OAuth2TokenListenerRegistry.get();
        oauth.shutdown();
        final java.util.Collection<Filesystem> volumes = registry.values();
        if(confirm) {
            for(final Filesystem fs : volumes) {
                switch(fs.getMountStatus()) {
                    case busy:
                        new StatusBarController.PromptConnectCallback(controller,
                                new DisabledConnectCallback() {
                                    @Override
                                    public void disconnect(final Host bookmark) {
                                        app.replyToApplicationShouldTerminate(true);
                                    }
                                }
                        ).disconnect(fs.getHost());
                        // Only the first busy volume is prompted, and returning here skips the
                        // unmount loop below.
                        return NSApplication.NSTerminateLater;
                }
            }
        }
        // No more serialization of browser session for this run.
        registry.removeListener(serializeListener);
        // The serialization listener is already removed at this point, so the disconnects started
        // below no longer reach it.
        if(volumes.isEmpty()) {
            return NSApplication.NSTerminateNow;
        }
        // The latch starts at the number of volumes, and each unmount callback counts it down
        // once. Only the callback that brings it to zero replies. With three volumes, the third
        // completed unmount, whichever volume it belongs to, lets termination continue.
        final CountDownLatch count = new CountDownLatch(volumes.size());
        for(final Filesystem fs : volumes) {
            log.info("Disconnect {}", fs);
            controller.disconnect(fs, new FilesystemUnmountBackgroundAction.Callback() {
                @Override
                public void done(final Filesystem fs) {
                    log.info("Unmounted filesystem {}", fs);
                    count.countDown();
                    if(count.getCount() == 0) {
                        log.info("Terminate application {}", app);
                        // All volumes have unmounted. Continue shutdown process
                        app.replyToApplicationShouldTerminate(true);
                    }
                }
            });
        }
        // Delay application shutdown to answer reply later
        return NSApplication.NSTerminateLater;
    }

    /**
     * Tears down in this order: license timer, Finder control, update checks, temporary files and
     * Bonjour. Running background actions are then cancelled before the mount registry is cleared
     * and the workspace observers and notification service are released.
     */
    @Override
    public void applicationWillTerminate(NSNotification notification) {
        final ShutdownTimer shutdown = ShutdownTimerFactory.get(controller);
        shutdown.unregister();

        nativity.disconnect();

        updater.unregister();

        // Delete temporary files
        final TemporaryFileService temp = TemporaryFileServiceFactory.get();
        // The factory may return null. The class's own cache service is shut down regardless.
        if(null != temp) {
            temp.shutdown();
        }
        cache.shutdown();

        RendezvousFactory.instance().quit();
        // Cancel running background actions
        final BackgroundActionRegistry actions = controller.getRegistry();
        // The loop walks a snapshot array sized to the registry rather than the registry itself,
        // and it skips null slots.
        for(BackgroundAction action : actions.toArray(new BackgroundAction[actions.size()])) {
            if(null == action) {
                continue;
            }
            action.cancel();
        }
        registry.clear();
        workspace.notificationCenter().removeObserver(this.id());
        NotificationServiceFactory.get().unregister();
    }

    @Override
    public boolean applicationShouldTerminateAfterLastWindowClosed(final NSApplication app) {
        return false;
    }

    /**
     * Action for the update menu item. It passes false, whereas the launch check passes true.
     */
    public void updateMenuClicked(final ID sender) {
        updater.check(false);
    }

    /**
     * Passed as both the event class and the event ID when the URL handler is registered; the two
     * fields hold the same value.
     */
    public static final int kInternetEventClass = 0x4755524c;
    public static final int kAEGetURL = 0x4755524c;

    public static final int kAEFetchURL = 0x4655524c;

    /**
     * Keyword of the URL parameter in the Apple Event
     */
    public static final int keyAEResult = 0x2d2d2d2d;

    /**
     * Callback for handling URLs.
     *
     * @param event Apple event
     * @param reply description to be returned to the client
     */
    public void handleGetURLEvent_withReplyEvent(final NSAppleEventDescriptor event, final NSAppleEventDescriptor reply) {
        log.debug("Received URL from Apple Event {}", event);
        // The URL string is read from the parameter stored under keyAEResult. A missing or empty
        // parameter is logged and the event is dropped.
        final NSAppleEventDescriptor param = event.paramDescriptorForKeyword(keyAEResult);
        if(null == param) {
            log.error("No URL parameter");
            return;
        }
        final String url = param.stringValue();
        if(StringUtils.isEmpty(url)) {
            log.error("URL parameter is empty");
            return;
        }
        try {
            String action = null;
            // Three kinds of URL are told apart. URLs containing :oauth or ://oauth are OAuth
            // callbacks, and when both markers appear, the later ://oauth check wins. For
            // myapp:oauth?code=abc&state=xyz the action is ?code=abc&state=xyz, and URI.create
            // with URLEncodedUtils splits its query into pairs.
            if(StringUtils.contains(url, ":oauth")) {
                action = StringUtils.substringAfter(url, ":oauth");
            }
            if(StringUtils.contains(url, "://oauth")) {
                action = StringUtils.substringAfter(url, "://oauth");
            }
            if(null != action) {
                log.debug("Handle URL as OAuth callback");
                final List<NameValuePair> pairs = URLEncodedUtils.parse(URI.create(action), Charset.defaultCharset());
                String state = StringUtils.EMPTY;
                String code = StringUtils.EMPTY;
                // A later pair with the same name overwrites an earlier one, and names other than
                // state and code are ignored.
                for(NameValuePair pair : pairs) {
                    if(StringUtils.equals(pair.getName(), "state")) {
                        state = StringUtils.equals(pair.getName(), "state") ? pair.getValue() : StringUtils.EMPTY;
                    }
                    if(StringUtils.equals(pair.getName(), "code")) {
                        code = StringUtils.equals(pair.getName(), "code") ? pair.getValue() : StringUtils.EMPTY;
                    }
                }
                final OAuth2TokenListenerRegistry oauth = OAuth2TokenListenerRegistry.get();
                // The registry receives the state and code pair taken from the callback URL.
                oauth.notify(state, code);
            }
            else if(StringUtils.startsWith(url, CteraProtocol.CTERA_REDIRECT_URI)) {
                // For URLs starting with CteraProtocol.CTERA_REDIRECT_URI, the
                // oauth.handler.scheme value and a colon are stripped before parsing. Only the
                // ActivationCode value is passed on, with an empty state.
                action = StringUtils.removeStart(url, String.format("%s:", preferences.getProperty("oauth.handler.scheme")));
                final List<NameValuePair> pairs = URLEncodedUtils.parse(URI.create(action), Charset.defaultCharset());
                String code = StringUtils.EMPTY;
                for(NameValuePair pair : pairs) {
                    if(StringUtils.equals(pair.getName(), "ActivationCode")) {
                        code = StringUtils.equals(pair.getName(), "ActivationCode") ? pair.getValue() : StringUtils.EMPTY;
                    }
                }
                final OAuth2TokenListenerRegistry oauth = OAuth2TokenListenerRegistry.get();
                oauth.notify(StringUtils.EMPTY, code);
            }
            else {
                log.debug("Parsing {}", url);
                // Any other URL becomes a bookmark, and a URL the parser rejects is only logged by
                // the catch below.
                final Host bookmark = HostParser.parse(url);
                // reveal returns true when a saved bookmark matches. Only a URL without a match
                // goes on to become a new bookmark.
                if(!this.reveal(bookmark)) {
                    // Credentials come from the protocol's configurator. The default path is reset
                    // to the protocol's when bookmark.urlevent.defaultpath.reset is set, and the
                    // bookmark is then saved and opened for editing.
                    bookmark.setCredentials(CredentialsConfiguratorFactory.get(bookmark.getProtocol()).configure(bookmark));
                    if(preferences.getBoolean("bookmark.urlevent.defaultpath.reset")) {
                        bookmark.setDefaultPath(bookmark.getProtocol().getDefaultPath());
                    }
                    bookmarks.add(bookmark);
                    // Edit new bookmark
                    final SheetController c = StatusBarBookmarkController.Factory.create(controller, bookmarks, bookmark);
                    controller.alert(c, new StatusBarBookmarkController.BookmarkWindowAlertRunner(controller, c));
                }
            }
        }
        catch(HostParserException e) {
            log.warn(e.getDetail());
        }
    }

    /**
     * Returns true whenever a saved bookmark matches the input, whether or not the later reveal
     * succeeds. Without a match it only logs and returns false.
     */
    private boolean reveal(final Host input) {
        final Optional<Host> bookmark = bookmarks.find(input);
        if(bookmark.isPresent()) {
            final Filesystem fs = registry.get(bookmark.get());
            // The requested path is the input's default path, or the root delimiter when that is
            // empty.
            final String workdir = StringUtils.isEmpty(input.getDefaultPath()) ? String.valueOf(Path.DELIMITER) : input.getDefaultPath();
            if(null == fs) {
                log.debug("No filesystem for {}", bookmark.get());
                // The reveal callback runs once mounted, with the filesystem then registered for the
                // bookmark and the mounted local path supplied by connect.
                controller.connect(bookmark.get(), (local, select) -> reveal(registry.get(bookmark.get()), workdir, bookmark.get(), local));
            }
            else {
                log.debug("Reveal {} in {}", workdir, fs);
                // A mounted bookmark is revealed at once, with its mount point as the local root.
                reveal(fs, workdir, bookmark.get(), fs.getMountpoint());
            }
            return true;
        }
        else {
            log.warn("No matching bookmark for {}", input);
            return false;
        }
    }

    /**
     * Maps the requested remote path onto the mounted volume. It strips the bookmark's default
     * path from the front and resolves the remainder under the given local root. With default path
     * /home/u and workdir /home/u/docs/a.txt, the remainder /docs/a.txt is resolved under the
     * mount point; when nothing remains, the root itself is used.
     */
    private boolean reveal(final Filesystem fs, final String workdir, final Host host, final Local fallback) {
        log.debug("Reveal {} on {}", workdir, fs);
        final String stripped = StringUtils.removeStart(workdir, host.getDefaultPath());
        final Local local;
        if(StringUtils.isBlank(stripped)) {
            local = fallback;
        }
        else {
            local = LocalFactory.get(fallback, stripped);
        }
        log.debug("Resolved {}", local);
        // Detection uses only the workdir string, not the resolved local file. Paths detected as
        // files are opened with the default application, and everything else is revealed.
        switch(new DefaultPathKindDetector().detect(workdir)) {
            case file:
                // File should be edited
                final ApplicationLauncher service = ApplicationLauncherFactory.get();
                log.debug("Open file {} with {}", local, service);
                if(!service.open(local)) {
                    log.warn("Failure opening path {} in {}", local, fs);
                    return false;
                }
                return true;
            default:
                final RevealService service1 = fs.getRevealService();
                log.debug("Reveal file {} with {}", local, service1);
                // Selection in the revealed window follows mount.reveal.url.select. A failure is
                // logged and returns false.
                if(!service1.reveal(local, preferences.getBoolean("mount.reveal.url.select"))) {
                    log.warn("Failure revealing path {} in {}", local, fs);
                    return false;
                }
                return true;
        }
    }

    /**
     * Imports bookmarks from other installed applications in two phases: run loads each collection
     * in the background, then cleanup prompts for each one. A collection's configuration
     * preference set to true marks it as handled, so later launches skip it.
     */
    private final class ImporterBackgroundAction extends AbstractBackgroundAction<Void> {
        private final Preferences preferences = PreferencesFactory.get();
        private final List<ThirdpartyBookmarkCollection> collections;

        public ImporterBackgroundAction() {
            // The default importer set, processed in this list order by both run and cleanup.
            this(Arrays.asList(
                    new Transmit5BookmarkCollection(),
                    new Transmit4BookmarkCollection(),
                    new Expandrive3BookmarkCollection(),
                    new Expandrive4BookmarkCollection(),
                    new Expandrive5BookmarkCollection(),
                    new Expandrive6BookmarkCollection(),
                    new Expandrive7BookmarkCollection(),
                    new CloudMounterBookmarkCollection()
            ));
        }

        public ImporterBackgroundAction(List<ThirdpartyBookmarkCollection> collections) {
            this.collections = collections;
        }

        @Override
        public Void run() {
            for(ThirdpartyBookmarkCollection t : collections) {
                // Applications that are not installed are skipped without touching their
                // preference.
                if(!t.isInstalled()) {
                    log.info("No application installed for {}", t.getBundleIdentifier());
                    continue;
                }
                // A true configuration flag means the import was already answered or found
                // nothing.
                if(preferences.getBoolean(t.getConfiguration())) {
                    log.info("Skip import for {}", t.getBundleIdentifier());
                    continue;
                }
                try {
                    // A load failure is only logged, and the emptiness check below still runs.
                    t.load();
                }
                catch(AccessDeniedException e) {
                    log.warn("Failure {} loading bookmarks from {}", e, t);
                }
                // When nothing was found, the collection is marked handled so that later launches
                // skip loading it.
                if(t.isEmpty()) {
                    preferences.setProperty(t.getConfiguration(), true);
                }
            }
            return null;
        }

        @Override
        public void cleanup() {
            for(final ThirdpartyBookmarkCollection t : collections) {
                // Each collection is filtered against the existing bookmarks before it is counted.
                // If none remain, it is marked handled without a prompt.
                t.filter(bookmarks);
                if(t.isEmpty()) {
                    preferences.setProperty(t.getConfiguration(), true);
                    continue;
                }
                // One alert is shown per non-empty collection, giving the application name and the
                // number of bookmarks left after filtering.
                final NSAlert alert = NSAlert.alert(MessageFormat.format(LocaleFactory.localizedString("Import {0} Bookmarks", "Configuration"), t.getName()),
                        MessageFormat.format(LocaleFactory.localizedString("{0} bookmarks found. Do you want to add these to your bookmarks?", "Configuration"), t.size()),
                        LocaleFactory.localizedString("Import", "Configuration"), null,
                        LocaleFactory.localizedString("Cancel", "Configuration"));
                alert.setShowsSuppressionButton(true);
                alert.suppressionButton().setTitle(LocaleFactory.localizedString("Don't ask again", "Configuration"));
                alert.setAlertStyle(NSAlert.NSInformationalAlertStyle);
                // Ticking the suppression box marks the collection handled whichever button is
                // chosen. Import, the default option, adds all its bookmarks and marks it too.
                // Cancel without suppression leaves the flag unset, so the collection is offered
                // again on the next launch.
                controller.alert(alert, new SheetCallback() {
                    public void callback(final int returncode) {
                        if(alert.suppressionButton().state() == NSCell.NSOnState) {
                            // Never show again.
                            preferences.setProperty(t.getConfiguration(), true);
                        }
                        if(DEFAULT_OPTION == returncode) {
                            bookmarks.addAll(t);
                            // Never show again.
                            preferences.setProperty(t.getConfiguration(), true);
                        }
                    }
                });
            }
        }
    }
}
