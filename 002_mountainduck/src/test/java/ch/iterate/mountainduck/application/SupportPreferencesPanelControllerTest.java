package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.core.local.BrowserLauncher;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SupportPreferencesPanelControllerTest {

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
        PreferencesWindow.settings(folder, "factory.browserlauncher.class=" + Browser.class.getName());
        final NSButton contact = PreferencesWindow.control(PreferencesWindow.select(PreferencesWindow.open(), "support"), "contactButtonClicked:");
        assertEquals("Report a Bug", contact.title());
        contact.performClick(null);
        assertEquals(List.of("https://volumes.example.com/bugs?version=1.0"), Browser.opened);
    }

    /**
     * The browser of the person at the screen
     */
    private static final class Browser implements BrowserLauncher {
        static final List<String> opened = new CopyOnWriteArrayList<>();

        @Override
        public boolean open(final String url) {
            return opened.add(url);
        }
    }
}
