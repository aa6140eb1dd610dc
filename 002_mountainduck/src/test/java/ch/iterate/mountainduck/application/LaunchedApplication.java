package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSStatusBar;
import ch.cyberduck.binding.application.NSStatusItem;
import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.ProtocolFactory;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serviceloader.AutoServiceLoaderFactory;
import ch.iterate.mountainduck.DefaultsProxyLocale;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;
import ch.iterate.mountainduck.preferences.ApplicationUserDefaultsPreferences;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The app launched as main and the host do it (as in StatusBarApplicationTest), over bookmarks of the folder-backed
 * server saved in an earlier run. The person at the screen goes on unregistered when told the key is missing and
 * answers any other alert or sheet as a test chooses (by default with its default button); what was shown is kept.
 */
public final class LaunchedApplication {

    public final Path folder;
    public final StatusBarApplication delegate;
    /**
     * Alerts and sheets shown, in order
     */
    public final List<Object> shown = new CopyOnWriteArrayList<>();

    /**
     * Volatile because a test may change the answer while alerts are answered from another thread.
     */
    private volatile NSAlert.Answer answer = s -> SheetCallback.DEFAULT_OPTION;

    /**
     * Captured before the launch redirects user.home, so close can restore it.
     */
    private final String home = System.getProperty("user.home");

    /**
     * @param folder    Run folder holding the support folder and the servers' folders
     * @param bookmarks Bookmarks saved before the launch
     * @param settings  User defaults as key=value
     */
    public static LaunchedApplication launch(final Path folder, final List<Host> bookmarks, final String... settings) throws Exception {
        return new LaunchedApplication(folder, () -> BookmarkCollection.defaultCollection().addAll(bookmarks), settings);
    }

    /**
     * @param saved Saves what an earlier run left, with the settings of this run in place
     */
    public static LaunchedApplication launch(final Path folder, final Runnable saved, final String... settings) throws Exception {
        return new LaunchedApplication(folder, saved, settings);
    }

    private LaunchedApplication(final Path folder, final Runnable saved, final String... settings) throws Exception {
        this.folder = folder;
        // Mounts only make folders, and the Finder extension prompt is turned off so it does not
        // interrupt the run.
        final List<String> defaults = new ArrayList<>(Arrays.asList(
                "application.support.path=" + folder.resolve("support"),
                "factory.mountservice.class=" + FolderMountService.class.getName(),
                "factory.metadatastorage.class=ch.iterate.mountainduck.sync.metadata.UserDefinedFileAttributeViewMetadataStorage",
                "finderextension.prompt.enable=false"));
        defaults.addAll(Arrays.asList(settings));
        // Not a fresh install, which would start in integrated mode: these volumes are NFS volumes
        Files.createDirectories(folder.resolve("support").resolve("Cache"));
        final Path file = folder.resolve("user-defaults.properties");
        Files.write(file, defaults);
        // Both properties must be set before the preferences are created below, or the real user
        // defaults and home would be read.
        System.setProperty("user.defaults", file.toString());
        System.setProperty("user.home", folder.toString());
        // Every alert and sheet is recorded before it is answered, including the trial prompt.
        NSAlert.setAnswer(s -> {
            shown.add(s);
            // The trial prompt is recognised only by its button title, and continuing unregistered
            // is always chosen.
            if(s instanceof NSAlert && ((NSAlert) s).buttons().contains("Request Trial")) {
                // Continue unregistered
                return SheetCallback.ALTERNATE_OPTION;
            }
            return answer.choose(s);
        });
        // As StatusBarApplication.main does before it runs the application
        PreferencesFactory.set(new ApplicationUserDefaultsPreferences());
        LocaleFactory.set(new DefaultsProxyLocale(LocaleFactory.get()));
        final ProtocolFactory protocols = ProtocolFactory.get();
        // Protocols are registered before load, so bookmarks using them can be read afterwards.
        for(Protocol p : AutoServiceLoaderFactory.<Protocol, Object>get().load(Protocol.class)) {
            protocols.register(p);
        }
        protocols.load();
        // Saved in an earlier run
        saved.run();
        // The constructor is not public, so it is made accessible to create the delegate as main
        // would.
        final Constructor<StatusBarApplication> constructor = StatusBarApplication.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        delegate = constructor.newInstance();
        // The delegate is in place before the launch callbacks, as when the host launches the app.
        NSApplication.sharedApplication().setDelegate(delegate.id());
        // As the host does when launching
        delegate.applicationWillFinishLaunching(null);
        delegate.applicationDidFinishLaunching(null);
    }

    /**
     * @param nickname Name of the bookmark
     * @param server   Folder of the server, created with a file in it
     * @return Bookmark of the folder-backed server
     */
    public static Host bookmark(final String nickname, final Path server) throws Exception {
        Files.createDirectories(server);
        Files.write(server.resolve("a.txt"), "Hello".getBytes());
        final Host bookmark = new Host(new LocalProtocol());
        bookmark.setNickname(nickname);
        bookmark.setDefaultPath(server.toString());
        return bookmark;
    }

    /**
     * @param choice Option the person chooses for what is shown
     */
    public void answer(final NSAlert.Answer choice) {
        this.answer = choice;
    }

    /**
     * @return The menu of the status item, opened by a click on the icon
     */
    public NSMenu open() {
        final List<NSStatusItem> items = NSStatusBar.systemStatusBar().items();
        // This takes the most recently added status item, which is the application's own.
        final NSMenu menu = items.get(items.size() - 1).menu();
        menu.open();
        return menu;
    }

    /**
     * @return The status bar controller the application made when launching
     */
    public StatusBarController controller() throws ReflectiveOperationException {
        // The field is read by name, so renaming it in StatusBarApplication breaks this helper.
        final Field field = StatusBarApplication.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (StatusBarController) field.get(delegate);
    }

    /**
     * @return Filesystem of the bookmark once its mount has finished and it is idle
     */
    public static Filesystem mounted(final Host bookmark) throws InterruptedException {
        // Polls until the mount is registered, has a mount point and working directory, and is
        // idle.
        assertTrue(() -> {
            final Filesystem fs = FilesystemMountRegistry.get().get(bookmark);
            // The working directory is saved on the bookmark when mounting has finished
            return null != fs && null != fs.getMountpoint() && null != fs.getHost().getWorkdir()
                    && fs.getMountStatus() == Filesystem.State.idle;
        });
        // Looked up again because the lambda's result is not returned.
        return FilesystemMountRegistry.get().get(bookmark);
    }

    /**
     * @return Times the folder was shown in a file browser window, once shown at least the given times (e.g. once
     * when mounted)
     */
    public static long shown(final Local folder, final int times) throws InterruptedException {
        // Waits until the count reaches times, then returns the current count, which may be
        // higher.
        assertTrue(() -> shown(folder) >= times);
        return shown(folder);
    }

    /**
     * @return Times the folder was shown in a file browser window
     */
    public static long shown(final Local folder) {
        // Counts exact matches of the absolute path among the files selected so far.
        return NSWorkspace.sharedWorkspace().selectedFiles().stream().filter(folder.getAbsolute()::equals).count();
    }

    /**
     * Wait up to 20 seconds for the condition
     */
    public static void assertTrue(final BooleanSupplier condition) throws InterruptedException {
        // Tries 200 times, 100 ms apart, which is 20 seconds. The last check after the loop fails
        // with an assertion.
        for(int i = 0; i < 200; i++) {
            if(condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        org.junit.jupiter.api.Assertions.assertTrue(condition.getAsBoolean());
    }

    /**
     * Reset what the launch changed in the process
     */
    public void close() {
        // This clears the answer handler and the redirected settings, so later tests see the
        // normal preferences.
        NSAlert.setAnswer(null);
        System.clearProperty("user.defaults");
        System.setProperty("user.home", home);
        PreferencesFactory.set(new Preferences());
    }
}
