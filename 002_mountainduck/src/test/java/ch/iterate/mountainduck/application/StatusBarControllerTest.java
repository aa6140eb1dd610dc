/*
 * Launches the app with one bookmark, Kilo, in selective mode, then connects and mounts it once
 * for every test. The tests work the status bar menu the way a person would. The first row of the
 * opened menu is the sync status: its submenu holds Pause Sync, Resume Sync, recent files and
 * Clear Menu, and its own action toggles the activity window. Other rows are found by title.
 * Results are checked in item states and titles, the status item's image name, the workspace's
 * opened and selected items, the about panel options and the server folder under the temporary
 * directory.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.binding.application.NSStatusBar;
import ch.cyberduck.binding.application.NSStatusItem;
import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.ui.cocoa.controller.ActivityControllerFactory;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemCallbacks;
import ch.iterate.mountainduck.fs.FilesystemOperations;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rococoa.cocoa.foundation.NSInteger;

import static ch.iterate.mountainduck.application.LaunchedApplication.mounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The items of the status bar menu the controller answers: pause and resume sync, recent files, About, Help and
 * Activity.
 */
class StatusBarControllerTest {

    @TempDir
    static java.nio.file.Path folder;

    private static LaunchedApplication app;
    private static Host kilo;

    @BeforeAll
    static void launch() throws Exception {
        kilo = LaunchedApplication.bookmark("Kilo", folder.resolve("kilo"));
        ConnectMode.set(kilo, ConnectMode.selective);
        app = LaunchedApplication.launch(folder, Collections.singletonList(kilo));
        // Connected once here, so every test starts with Kilo mounted and tests that change its
        // state must restore it.
        app.controller().connect(kilo);
        mounted(kilo);
    }

    @AfterAll
    static void close() {
        app.close();
    }

    @Test
    void testPauseResumeSync() throws Exception {
        // The expected image name is built from the app.icon.pause.index preference, so the test
        // follows whatever index is configured.
        final String paused = String.format("app-%s.tiff", PreferencesFactory.get().getProperty("app.icon.pause.index"));
        assertTrue(status().submenu().itemWithTitle("Pause Sync").performAction());
        LaunchedApplication.assertTrue(() -> status().attributedTitle().string().startsWith("Sync Paused"));
        // While paused, the bookmark row shows the mixed state; after resume it returns to on.
        assertEquals(NSCell.NSMixedState, app.open().itemWithTitle("Kilo").state());
        LaunchedApplication.assertTrue(() -> paused.equals(icon()));
        assertTrue(status().submenu().itemWithTitle("Resume Sync").performAction());
        // Waits for the volume after resume, so the In Sync title can be checked at once.
        mounted(kilo);
        assertTrue(status().attributedTitle().string().startsWith("In Sync"));
        assertEquals(NSCell.NSOnState, app.open().itemWithTitle("Kilo").state());
        LaunchedApplication.assertTrue(() -> !paused.equals(icon()));
    }

    @Test
    void testRecentFiles() throws Exception {
        final Filesystem fs = mounted(kilo);
        // A person saves a new file in the volume, which is uploaded
        final FilesystemOperations<?> operations = fs.getOperations();
        // The file is made in the volume's working directory, whose server side is the kilo folder
        // checked below.
        final Path file = new Path(operations.getWorkdir(), "b.txt", EnumSet.of(AbstractPath.Type.file));
        final byte[] data = "World".getBytes();
        operations.touch(file);
        operations.open(file, EnumSet.of(FilesystemCallbacks.Mode.write), 0L, Application.notfound);
        // Writes all five bytes at offset 0, between an open and a close in write mode.
        operations.write(file, data, data.length, 0L);
        operations.close(file, FilesystemCallbacks.Mode.write, Application.notfound);
        LaunchedApplication.assertTrue(() -> Files.exists(folder.resolve("kilo").resolve("b.txt")));
        assertArrayEquals(data, Files.readAllBytes(folder.resolve("kilo").resolve("b.txt")));
        // Listed in Recent Files once uploaded
        LaunchedApplication.assertTrue(() -> {
            final NSMenuItem item = status().submenu().itemWithTitle("b.txt");
            // The item and its attributed title may not exist yet, so both are checked for null
            // before the text is read.
            return null != item && null != item.attributedTitle() && item.attributedTitle().string().contains("Updated by You");
        });
        final java.nio.file.Path local = Paths.get(fs.getMountpoint().getAbsolute(), "b.txt");
        final NSMenuItem recent = status().submenu().itemWithTitle("b.txt");
        // The represented object is the file's path under the mount point, not on the server.
        assertEquals(local.toString(), recent.representedObject());
        // The volume shows the file there: written into the mount point folder, to which no NFS client attaches in tests
        Files.write(local, data);
        // Choosing the recent file selects that path in the workspace.
        assertTrue(recent.performAction());
        assertTrue(NSWorkspace.sharedWorkspace().selectedFiles().contains(local.toString()));
        // The copy written into the mount point is removed again so later tests do not see it.
        Files.delete(local);
        assertTrue(status().submenu().itemWithTitle("Clear Menu").performAction());
        assertNull(status().submenu().itemWithTitle("b.txt"));
        // With the list empty, Clear Menu stays in the submenu but is disabled.
        assertFalse(status().submenu().itemWithTitle("Clear Menu").isEnabled());
    }

    @Test
    void testAboutHelpActivity() {
        final NSMenu menu = app.open();
        assertTrue(menu.itemWithTitle("About Volumes").performAction());
        assertTrue(NSApplication.sharedApplication().aboutPanelOptions().objectForKey("Copyright").toString()
                .startsWith(PreferencesFactory.get().getProperty("application.copyright")));
        assertTrue(menu.itemWithTitle("Help").performAction());
        // The help page of the server's protocol
        assertTrue(NSWorkspace.sharedWorkspace().openedItems().contains(
                StringUtils.removeEnd(PreferencesFactory.get().getProperty("website.help"), "/") + "/file"));
        // The status row opens and closes the activity window
        assertTrue(status().performAction());
        assertTrue(ActivityControllerFactory.get().isVisible());
        // The same status row action hides the activity window it showed one step before.
        assertTrue(status().performAction());
        assertFalse(ActivityControllerFactory.get().isVisible());
    }

    /**
     * @return Name of the image of the status item in the menu bar
     */
    private static String icon() {
        final List<NSStatusItem> items = NSStatusBar.systemStatusBar().items();
        // Takes the last item in the system status bar as the application's own.
        return items.get(items.size() - 1).button().image().name();
    }

    /**
     * @return Sync status row of the menu, opened
     */
    private static NSMenuItem status() {
        // Opens the menu again on each call, so the returned row reflects the current sync state.
        return app.open().itemAtIndex(new NSInteger(0));
    }
}
