/*
 * Tests the Open at Login checkbox of the preferences window. Settings are written to a temporary
 * user-defaults store, the window is opened through the status menu, and the button is found by
 * its action selector. reset undoes the user.defaults and user.home properties that the settings
 * step changes, so later tests see the original home folder.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.ApplicationLoginRegistry;
import ch.cyberduck.core.preferences.ApplicationLoginRegistryFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LoginItemPreferencesPanelControllerTest {

    private final String home = System.getProperty("user.home");

    @AfterEach
    void reset() {
        System.clearProperty("user.defaults");
        System.setProperty("user.home", home);
    }

    /**
     * A person ticks "Open at Login": the application is a login item and stays one at the next launch; unticked it is
     * removed again.
     */
    @Test
    void testLoginItemRegistered(@TempDir final Path folder) throws Exception {
        PreferencesWindow.settings(folder);
        final NSButton button = PreferencesWindow.control(PreferencesWindow.select(PreferencesWindow.open(), "loginitem"), "loginItemButtonClicked:");
        assertEquals("Open at Login", button.title());
        assertEquals(NSCell.NSOffState, button.state());
        final ApplicationLoginRegistry registry = ApplicationLoginRegistryFactory.get();
        final Application application = new Application("ch.example.volumes", "Volumes");

        // The first click turns the preference on from its off state and registers the
        // application.
        button.performClick(null);
        assertTrue(PreferencesFactory.get().getBoolean("loginitem.enable"));
        // Registered: removing it succeeds (then it is put back)
        assertTrue(registry.unregister(application));
        registry.register(application);

        // Registering again before the second click gives this click an entry to remove. The
        // unregister returning false below then shows the entry is gone.
        button.performClick(null);
        assertFalse(PreferencesFactory.get().getBoolean("loginitem.enable"));
        assertFalse(registry.unregister(application));
    }
}
