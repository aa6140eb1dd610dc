/*
 * Launches the application with Alpha as a bookmark and Hotel only in the history. The test
 * connects Hotel from its History entry and clicks the History title. It then connects Alpha from
 * its bookmark row and checks that Alpha is added to the history once, after Hotel.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.HistoryCollection;
import ch.cyberduck.core.Host;
import ch.iterate.mountainduck.application.LaunchedApplication;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ch.iterate.mountainduck.application.LaunchedApplication.mounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The History submenu lists servers connected before, each with the bookmark submenu; its title opens the history
 * folder. A connect adds the bookmark to it.
 */
class StatusBarHistoryMenuDelegateTest {

    @TempDir
    static Path folder;

    private static LaunchedApplication app;
    private static Host hotel;
    private static Host alpha;

    @BeforeAll
    static void launch() throws Exception {
        hotel = LaunchedApplication.bookmark("Hotel", folder.resolve("hotel"));
        alpha = LaunchedApplication.bookmark("Alpha", folder.resolve("alpha"));
        // The callback fills the collections directly instead of taking a list of bookmarks, so
        // Hotel goes into the history and not into the bookmarks.
        app = LaunchedApplication.launch(folder, () -> {
            BookmarkCollection.defaultCollection().add(alpha);
            HistoryCollection.defaultCollection().add(hotel);
        });
    }

    @AfterAll
    static void close() {
        app.close();
    }

    @Test
    void testHistoryMenu() throws Exception {
        final NSMenuItem history = app.open().itemWithTitle("History");
        final NSMenu submenu = history.submenu();
        submenu.open();
        // Before any connect, Hotel is the only entry.
        assertEquals(1, submenu.numberOfItems().intValue());
        final NSMenu entry = submenu.itemWithTitle("Hotel").submenu();
        entry.open();
        // Connecting from a History entry mounts the server just as a bookmark row does.
        assertTrue(entry.itemWithTitle("Connect").performAction());
        assertTrue(mounted(hotel).getMountpoint().isDirectory());
        // Opening the submenu again refreshes the enabled states after the mount.
        entry.open();
        assertFalse(entry.itemWithTitle("Connect").isEnabled());
        assertTrue(entry.itemWithTitle("Disconnect").isEnabled());
        // The title opens the folder of the history
        assertTrue(history.performAction());
        assertTrue(NSWorkspace.sharedWorkspace().openedItems().contains(HistoryCollection.defaultCollection().getFolder().getAbsolute()));
        // A bookmark connected is added to the history, once
        final NSMenu bookmark = app.open().itemWithTitle("Alpha").submenu();
        bookmark.open();
        assertTrue(bookmark.itemWithTitle("Connect").performAction());
        mounted(alpha);
        submenu.open();
        // Alpha is added after Hotel, and Alpha appears once.
        assertEquals(Arrays.asList("Hotel", "Alpha"), StatusBarBookmarkMenuDelegateTest.titles(submenu));
        // The history holds Alpha as a file of its own.
        assertTrue(HistoryCollection.defaultCollection().getFile(alpha).exists());
    }
}
