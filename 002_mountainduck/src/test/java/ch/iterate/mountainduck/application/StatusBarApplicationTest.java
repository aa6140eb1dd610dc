/*
 * Launches the status bar application in-process once for all tests, the way its main method and
 * the host would, with preferences, support files and the home folder all redirected into a
 * temporary folder. Every alert or sheet the application shows passes through a scripted answer
 * hook that records it in a shared list, and the tests read that list instead of the screen. All
 * tests share that one launch and JUnit fixes no order among them, so each searches the whole list
 * or, for the invalid key, only the entries added after its own call. A pending shutdown is
 * detected by a thread named "shutdown" waiting with a timeout.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSStatusBar;
import ch.cyberduck.binding.application.NSStatusItem;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.ProtocolFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.serviceloader.AutoServiceLoaderFactory;
import ch.iterate.mountainduck.DefaultsProxyLocale;
import ch.iterate.mountainduck.preferences.ApplicationUserDefaultsPreferences;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * First launch without a registration key, as main and the host run it: the status menu is built, the missing key is
 * announced with the shutdown timer pending, and the key checks refuse what is not validly signed.
 */
class StatusBarApplicationTest {

    /**
     * Static because the static launch method writes into it, so one folder serves the whole class
     * and the single launch.
     */
    @TempDir
    static Path folder;

    /**
     * What the person at the screen saw, in order
     */
    private static final List<Object> shown = new CopyOnWriteArrayList<>();

    /**
     * Kept after launch so the invalid-key test can call the delegate's open-file handler on the
     * same running instance.
     */
    private static StatusBarApplication delegate;

    /**
     * Read when the class loads, before launch replaces it, so reset can put the real home back.
     */
    private static final String home = System.getProperty("user.home");

    @BeforeAll
    static void launch() throws Exception {
        // The defaults file moves the application support path into the temporary folder and picks
        // the mount service and metadata storage classes by name through their factory keys.
        final Path defaults = folder.resolve("user-defaults.properties");
        Files.write(defaults, Arrays.asList(
                "application.support.path=" + folder.resolve("support"),
                "factory.mountservice.class=ch.iterate.mountainduck.fs.DisabledMountService",
                "factory.metadatastorage.class=ch.iterate.mountainduck.sync.metadata.UserDefinedFileAttributeViewMetadataStorage"));
        // Set before any preferences object is created below, so the file just written is in place
        // for the launch.
        System.setProperty("user.defaults", defaults.toString());
        // Anything the application resolves against the home folder now lands inside the temporary
        // folder; reset restores it.
        System.setProperty("user.home", folder.toString());
        // The person asks for a trial when told the key is missing and does not retry a failed connection
        NSAlert.setAnswer(s -> {
            // Recorded before answering, and not only alerts: sheets such as the bookmark
            // controller arrive here too, which the menu test relies on.
            shown.add(s);
            if(s instanceof NSAlert) {
                final NSAlert alert = (NSAlert) s;
                // The missing-registration alert offers "Request Trial" and gets CANCEL_OPTION; a
                // refusal offering "Try Again" gets ALTERNATE_OPTION, and anything else is
                // accepted with DEFAULT_OPTION.
                if(alert.buttons().contains("Request Trial")) {
                    return SheetCallback.CANCEL_OPTION;
                }
                if(alert.buttons().contains("Try Again")) {
                    return SheetCallback.ALTERNATE_OPTION;
                }
            }
            return SheetCallback.DEFAULT_OPTION;
        });
        // As StatusBarApplication.main does before it runs the application
        PreferencesFactory.set(new ApplicationUserDefaultsPreferences());
        LocaleFactory.set(new DefaultsProxyLocale(LocaleFactory.get()));
        final ProtocolFactory protocols = ProtocolFactory.get();
        // Protocols found by the service loader are registered first and only then loaded, the
        // same order main uses.
        for(Protocol p : AutoServiceLoaderFactory.<Protocol, Object>get().load(Protocol.class)) {
            protocols.register(p);
        }
        protocols.load();
        // The constructor is not accessible from here, so it is opened by reflection rather than
        // called directly.
        final Constructor<StatusBarApplication> constructor = StatusBarApplication.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        delegate = constructor.newInstance();
        final NSApplication app = NSApplication.sharedApplication();
        // The delegate's native id is what the shared application takes as its delegate.
        app.setDelegate(delegate.id());
        // As the host does when launching
        delegate.applicationWillFinishLaunching(null);
        delegate.applicationDidFinishLaunching(null);
    }

    @AfterAll
    static void reset() {
        // Clearing the answer hook keeps the scripted replies from reaching later test classes in
        // the same JVM.
        NSAlert.setAnswer(null);
        System.clearProperty("user.defaults");
        System.setProperty("user.home", home);
        // A plain preferences object replaces the application defaults so later classes do not
        // read the redirected paths.
        PreferencesFactory.set(new Preferences());
    }

    @Test
    void testLaunchBuildsStatusMenu() {
        // First launch: the untitled bookmark was added and its sheet opened
        assertEquals(1, BookmarkCollection.defaultCollection().size());
        assertTrue(shown.stream().anyMatch(s -> s instanceof StatusBarBookmarkController));
        final List<NSStatusItem> items = NSStatusBar.systemStatusBar().items();
        // The last status item is taken as the one this launch added.
        final NSMenu menu = items.get(items.size() - 1).menu();
        // Opened before the lookups, as a click on the item would.
        menu.open();
        // The first-launch bookmark appears under the name the name provider gives it.
        assertNotNull(menu.itemWithTitle(BookmarkNameProvider.toString(BookmarkCollection.defaultCollection().get(0))));
        assertNotNull(menu.itemWithTitle("Open Connection…"));
        assertNotNull(menu.itemWithTitle("Preferences…"));
    }

    @Test
    void testMissingKeyRunsUnregistered() throws Exception {
        // Fails the test if the missing-registration alert was never shown.
        final NSAlert alert = alerts().filter(a -> a.buttons().contains("Request Trial")).findFirst().orElseThrow();
        assertEquals("Missing Registration", alert.messageText());
        assertTrue(alert.informativeText().contains("The application will quit in 10 minutes."));
        LaunchedApplication.assertTrue(StatusBarApplicationTest::shutdownPending);
    }

    @Test
    void testTrialRequestRefused() throws Exception {
        // The refusal arrives asynchronously after the trial request; polling waits up to 100
        // tries of 100 ms, about 10 seconds.
        final Optional<NSAlert> refused = poll(() -> alerts().filter(a -> a.buttons().contains("Try Again")).findFirst());
        assertTrue(refused.isPresent());
        assertTrue(refused.get().informativeText().contains("licensing.example"));
        // A refused request must leave no key file in the support folder; the directory stream is
        // closed by try-with-resources.
        try(Stream<Path> files = Files.list(folder.resolve("support"))) {
            assertTrue(files.noneMatch(f -> f.toString().endsWith(".mountainducklicense")));
        }
        LaunchedApplication.assertTrue(StatusBarApplicationTest::shutdownPending);
    }

    @Test
    void testOpenInvalidKeyShowsFailure(@TempDir final Path downloads) throws Exception {
        // A key file in plist form with a name and a signature entry, which the application must
        // reject.
        final Path key = downloads.resolve("Volumes.mountainducklicense");
        Files.write(key, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<plist version=\"1.0\"><dict>" +
                "<key>Name</key><string>Someone</string>" +
                "<key>Signature</key><data>c2lnbmVk</data>" +
                "</dict></plist>").getBytes(StandardCharsets.UTF_8));
        // Only entries added after this size belong to the open-file call below.
        final int before = shown.size();
        // The handler accepts the file open, so true is returned even though the key is then
        // rejected.
        assertTrue(delegate.application_openFile(NSApplication.sharedApplication(), key.toString()));
        // The failure is shown and the key is not taken
        final List<Object> opened = shown.subList(before, shown.size());
        assertTrue(opened.stream().anyMatch(s -> s instanceof NSAlert && "Not a valid registration key".equals(((NSAlert) s).messageText())));
        assertTrue(opened.stream().noneMatch(s -> s instanceof NSAlert && ((NSAlert) s).informativeText().contains("Thanks for your purchase!")));
        // The rejected key is not copied into the support folder under its own file name.
        assertFalse(Files.exists(folder.resolve("support").resolve(key.getFileName())));
        LaunchedApplication.assertTrue(StatusBarApplicationTest::shutdownPending);
    }

    @Test
    void testThreadDumpOnSignal() throws Exception {
        // As the host's kill -USR1 reaches the handler the application installs
        sun.misc.Signal.raise(new sun.misc.Signal("USR1"));
        final Path dump = folder.resolve("support").resolve("Logs").resolve("volumes.dmp");
        // First wait until the dump file exists at all.
        assertTrue(poll(() -> Optional.of(dump).filter(Files::isRegularFile)).isPresent());
        // Then wait until its text names the main thread, since the file may still be partly
        // written when first seen.
        final String text = poll(() -> {
            try {
                return Optional.of(Files.readString(dump)).filter(t -> t.contains("\"main\""));
            }
            catch(java.io.IOException e) {
                // A failed read counts as not ready yet, so the poll tries again.
                return Optional.empty();
            }
        }).orElseThrow();
        assertTrue(text.startsWith("Running version"));
    }

    private static Stream<NSAlert> alerts() {
        return shown.stream().filter(NSAlert.class::isInstance).map(NSAlert.class::cast);
    }

    /**
     * @return True while the shutdown timer has its task scheduled
     */
    private static boolean shutdownPending() {
        // Matched by name and by a timed wait, which the javadoc above takes to mean the timer is
        // holding a scheduled task.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(
                t -> "shutdown".equals(t.getName()) && t.getState() == Thread.State.TIMED_WAITING);
    }

    /**
     * Calls the condition up to 100 times, sleeping 100 ms after each empty result; it returns the
     * first present value, or empty after about 10 seconds.
     */
    private static <T> Optional<T> poll(final java.util.function.Supplier<Optional<T>> condition) throws InterruptedException {
        for(int i = 0; i < 100; i++) {
            final Optional<T> value = condition.get();
            if(value.isPresent()) {
                return value;
            }
            Thread.sleep(100);
        }
        return Optional.empty();
    }
}
