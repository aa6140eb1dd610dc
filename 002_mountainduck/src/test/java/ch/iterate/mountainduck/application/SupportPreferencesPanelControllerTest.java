package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.core.local.BrowserLauncher;
import ch.cyberduck.core.preferences.LogDirectoryFinderFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SupportPreferencesPanelControllerTest {

    /**
     * Captured at construction; reset() restores it and clears user.defaults after each test.
     */
    private final String home = System.getProperty("user.home");

    @AfterEach
    void reset() {
        System.clearProperty("user.defaults");
        System.setProperty("user.home", home);
    }

    /**
     * A person clicks "Report a Bug" in the Help panel: the bug page for this version opens in the browser.
     */
    @Test
    void testContactOpensBugPage(@TempDir final Path folder) throws Exception {
        // The launcher is named by class, so the factory builds a Browser that records URLs
        // instead of opening them.
        PreferencesWindow.settings(folder, "factory.browserlauncher.class=" + Browser.class.getName());
        final NSButton contact = PreferencesWindow.control(PreferencesWindow.select(PreferencesWindow.open(), "support"), "contactButtonClicked:");
        assertEquals("Report a Bug", contact.title());
        contact.performClick(null);
        // The bug page address carries the application version as a query parameter.
        assertEquals(List.of("https://volumes.example.com/bugs?version=1.0"), Browser.opened);
    }

    /**
     * The Help panel's controls send their actions up the responder chain of the preferences window: Debug Log sets
     * the level of the root logger, Show in Finder shows the log file.
     */
    @Test
    void testDebugLogAndShowInFinder(@TempDir final Path folder) throws Exception {
        PreferencesWindow.settings(folder);
        final NSView panel = PreferencesWindow.select(PreferencesWindow.open(), "support");
        final NSButton debug = PreferencesWindow.control(panel, "logCheckboxClicked:");
        debug.performClick(null);
        assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
        // This line is written only while the root level is DEBUG; it is looked for in the log
        // file below.
        LogManager.getLogger(SupportPreferencesPanelControllerTest.class).debug("Logged with Debug Log ticked");
        debug.performClick(null);
        // Unticking the checkbox returns the root logger to ERROR.
        assertEquals(Level.ERROR, LogManager.getRootLogger().getLevel());
        PreferencesWindow.<NSButton>control(panel, "logShowButtonClicked:").performClick(null);
        // The log file that the program writes in the log folder
        final Path log = Paths.get(LogDirectoryFinderFactory.get().find().getAbsolute(), "volumes.log");
        assertTrue(NSWorkspace.sharedWorkspace().selectedFiles().contains(log.toString()));
        assertTrue(Files.readString(log).contains("Logged with Debug Log ticked"));
        // Only this test closes the window itself, because this class's reset() does not.
        PreferencesWindow.close();
    }

    /**
     * The browser of the person at the screen
     */
    private static final class Browser implements BrowserLauncher {
        /**
         * Static and copy-on-write because the factory, not the test, creates the instance, and
         * the URL may be added from another thread; the list is never cleared.
         */
        static final List<String> opened = new CopyOnWriteArrayList<>();

        @Override
        public boolean open(final String url) {
            // Reports success whenever the URL was recorded.
            return opened.add(url);
        }
    }
}
