/*
 * Tests the preferences window of the status bar application, with its settings kept in a
 * temporary folder. The window is opened, and its toolbar labels are read through the panel map of
 * StatusBarPreferencesController. The icon size pop-up is changed, and the test checks that the
 * preference was written. Two panel flags are then changed, and the window is closed and opened
 * again, which must build a new controller with a new toolbar and the saved size. After each test,
 * the system properties are put back.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.ToolbarWindowController;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.ui.cocoa.controller.PreferencesController;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class StatusBarPreferencesControllerTest {

    /**
     * JUnit creates a new instance for each test method by default, so this value is read before
     * that test changes user.home.
     */
    private final String home = System.getProperty("user.home");

    /**
     * Puts back user.home and clears user.defaults, so the settings folder of one test does not
     * reach the next one.
     */
    @AfterEach
    void reset() {
        System.clearProperty("user.defaults");
        System.setProperty("user.home", home);
    }

    /**
     * The window opens on the General panel with the application's panels in its toolbar, each only while enabled;
     * the icon size picked there is saved.
     */
    @Test
    void testToolbarAndIconSize(@TempDir final Path folder) throws Exception {
        PreferencesWindow.settings(folder);
        final PreferencesController window = PreferencesWindow.open();
        assertTrue(window.isVisible());
        // Subscription is missing here, and it appears only after preferences.subscription.enable
        // is set to true further down.
        assertEquals(Arrays.asList("General", "Sync", "Versions", "Notifications", "Connection", "Login Item", "Help"), toolbar(window));
        assertEquals("General", window.window().title());
        // Controls are found by the name of their action selector, not by their title.
        final NSPopUpButton size = PreferencesWindow.control(window.getPanel(), "bookmarkSizePopupClicked:");
        assertEquals("Medium Icons", size.titleOfSelectedItem());
        size.selectItemWithTitle("Large Icons");
        // The click runs the action, which stores the size in pixels: Large Icons is 40.
        size.performClick(null);
        assertEquals(40, PreferencesFactory.get().getInteger("bookmark.menu.icon.size"));

        // These flags are read only when a window is built, so they take effect only after the
        // close and open below.
        PreferencesFactory.get().setProperty("preferences.versions.enable", false);
        PreferencesFactory.get().setProperty("preferences.subscription.enable", true);
        window.close();
        final PreferencesController reopened = PreferencesWindow.open();
        assertNotSame(window, reopened);
        // Versions is gone because its flag is off, and Subscription is added at the end of the
        // toolbar.
        assertEquals(Arrays.asList("General", "Sync", "Notifications", "Connection", "Login Item", "Help", "Subscription"), toolbar(reopened));
        assertEquals("Large Icons", PreferencesWindow.<NSPopUpButton>control(reopened.getPanel(), "bookmarkSizePopupClicked:").titleOfSelectedItem());
    }

    /**
     * The ordered comparisons rely on the key set iterating in toolbar order.
     */
    private static List<String> toolbar(final PreferencesController window) {
        return ((StatusBarPreferencesController) window).getPanels().keySet().stream().map(ToolbarWindowController.Label::toString).collect(Collectors.toList());
    }
}
