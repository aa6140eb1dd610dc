package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSControl;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSStatusBar;
import ch.cyberduck.binding.application.NSStatusItem;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.HistoryCollection;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.bonjour.RendezvousCollection;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.updater.PeriodicUpdateCheckerFactory;
import ch.cyberduck.ui.cocoa.controller.PreferencesController;
import ch.iterate.mountainduck.DefaultsProxyLocale;
import ch.iterate.mountainduck.preferences.ApplicationUserDefaultsPreferences;
import ch.iterate.mountainduck.service.DisabledFileBadgeService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings and the status menu as the application sets them up, and the preferences window opened from the
 * menu as a person opens it
 */
final class PreferencesWindow {

    private PreferencesWindow() {
    }

    /**
     * Settings of the application (as main sets them) from a user-defaults store in the folder with these lines
     */
    static void settings(final Path folder, final String... lines) throws IOException {
        // Mounting is disabled, so the preferences window can be opened without mounting anything.
        final List<String> defaults = new ArrayList<>(Arrays.asList(
                "application.support.path=" + folder.resolve("support"),
                "factory.mountservice.class=ch.iterate.mountainduck.fs.DisabledMountService",
                "factory.metadatastorage.class=ch.iterate.mountainduck.sync.metadata.UserDefinedFileAttributeViewMetadataStorage"));
        defaults.addAll(Arrays.asList(lines));
        // Files.write returns the path it wrote, and that path is passed on as the defaults file.
        final Path file = Files.write(folder.resolve("user-defaults.properties"), defaults);
        System.setProperty("user.defaults", file.toString());
        System.setProperty("user.home", folder.toString());
        // Created after the system properties are set, so the preferences read this folder's file.
        PreferencesFactory.set(new ApplicationUserDefaultsPreferences());
        LocaleFactory.set(new DefaultsProxyLocale(LocaleFactory.get()));
    }

    /**
     * Kept across calls in one test run, so the status menu is built only once.
     */
    private static NSMenu menu;
    private static PreferencesController window;

    /**
     * Status menu as the application builds it; a person opens it and picks Preferences…
     *
     * @return The window shown
     */
    static PreferencesController open() {
        // Only the first call builds the controller. Later calls reuse the menu taken then.
        if(null == menu) {
            new StatusBarController(BookmarkCollection.defaultCollection(), HistoryCollection.defaultCollection(),
                    RendezvousCollection.defaultCollection(), new DisabledFileBadgeService(), PeriodicUpdateCheckerFactory.get(null));
            final List<NSStatusItem> items = NSStatusBar.systemStatusBar().items();
            // The last status item is the one the controller just added.
            menu = items.get(items.size() - 1).menu();
        }
        menu.open();
        menu.itemWithTitle("Preferences…").performAction();
        // Remembered so close can shut this window.
        return window = StatusBarPreferencesController.Factory.instance();
    }

    /**
     * A person closes the window opened last
     */
    static void close() {
        // Does nothing when no window was opened or it is already closed.
        if(null != window) {
            window.close();
            window = null;
        }
    }

    /**
     * A person picks the panel in the toolbar of the window
     */
    static NSView select(final PreferencesController window, final String identifier) {
        window.setSelectedPanel(identifier);
        return window.getPanel();
    }

    /**
     * @return Control in the view sending the action
     */
    @SuppressWarnings("unchecked")
    static <T extends NSControl> T control(final NSView view, final String action) {
        // Searches depth first, in subview order, and returns the first control whose action name
        // matches, or null if none does.
        for(NSView v : view.subviews()) {
            // A control without an action is skipped.
            if(v instanceof NSControl && null != ((NSControl) v).action() && action.equals(((NSControl) v).action().getName())) {
                return (T) v;
            }
            final T child = control(v, action);
            if(null != child) {
                return child;
            }
        }
        return null;
    }
}
