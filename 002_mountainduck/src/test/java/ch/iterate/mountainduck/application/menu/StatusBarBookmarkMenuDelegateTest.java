/*
 * Launches the application once with three bookmarks, two of them labelled Work, and checks the
 * status bar menu as it is opened. The menu has a sync status row on top, bookmarks grouped by
 * label and sorted, on states for mounted bookmarks, filtering by the search field, and a row
 * click that first mounts and then reveals. All tests share the one application and its mounts.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.binding.application.NSSearchField;
import ch.cyberduck.core.Host;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.fs.Filesystem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rococoa.cocoa.foundation.NSInteger;

import static ch.iterate.mountainduck.application.LaunchedApplication.mounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The status bar menu as a person sees and clicks it: bookmarks grouped by label and sorted, their mount state and
 * the sync status, search, and a click on a bookmark row.
 */
class StatusBarBookmarkMenuDelegateTest {

    @TempDir
    static Path folder;

    private static LaunchedApplication app;
    private static Host alpha;
    private static Host beta;
    private static Host gamma;

    @BeforeAll
    static void launch() throws Exception {
        // The bookmarks are handed over in the order Beta, Gamma, Alpha, so the sorted group
        // proves that the menu sorts by nickname.
        beta = LaunchedApplication.bookmark("Beta", folder.resolve("beta"));
        beta.setLabels(Collections.singleton("Work"));
        alpha = LaunchedApplication.bookmark("Alpha", folder.resolve("alpha"));
        alpha.setLabels(Collections.singleton("Work"));
        gamma = LaunchedApplication.bookmark("Gamma", folder.resolve("gamma"));
        app = LaunchedApplication.launch(folder, Arrays.asList(beta, gamma, alpha));
    }

    @AfterAll
    static void close() {
        app.close();
    }

    @Test
    void testMenuListsBookmarksGroupedSortedWithStatus() throws Exception {
        NSMenu menu = app.open();
        // Sync status row on top
        final NSMenuItem status = menu.itemAtIndex(new NSInteger(0));
        // Index 0 holds the sync status row, whose submenu offers Pause Sync.
        assertTrue(status.attributedTitle().string().startsWith("In Sync"));
        assertNotNull(status.submenu().itemWithTitle("Pause Sync"));
        // The ungrouped bookmark in the menu, the labelled ones in their group sorted by nickname
        assertNotNull(menu.itemWithTitle("Gamma"));
        // A labelled bookmark appears only inside its group, not at the top level.
        assertNull(menu.itemWithTitle("Alpha"));
        final NSMenuItem group = menu.itemWithTitle("Work");
        // A group submenu has Connect and Disconnect for the whole group, a separator with an
        // empty title, and then the members sorted by nickname.
        assertEquals(Arrays.asList("Connect", "Disconnect", "", "Alpha", "Beta"), titles(group.submenu()));
        assertEquals(NSCell.NSOffState, group.state());
        // Mounted bookmarks are shown on, and so is their group
        app.controller().connect(alpha);
        mounted(alpha);
        menu = app.open();
        // A group is on as soon as any one of its bookmarks is mounted.
        assertEquals(NSCell.NSOnState, menu.itemWithTitle("Work").state());
        assertEquals(NSCell.NSOnState, menu.itemWithTitle("Work").submenu().itemWithTitle("Alpha").state());
        assertEquals(NSCell.NSOffState, menu.itemWithTitle("Work").submenu().itemWithTitle("Beta").state());
        assertEquals(NSCell.NSOffState, menu.itemWithTitle("Gamma").state());
    }

    @Test
    void testSearchFiltersBookmarks() {
        final NSMenu menu = app.open();
        // The search row is found by its represented object, and its field is the first subview of
        // the row's view.
        final NSMenuItem search = menu.itemAtIndex(menu.indexOfItemWithRepresentedObject(StatusBarBookmarkMenuDelegate.SEARCH_MENU_IDENTIFIER));
        final NSSearchField field = (NSSearchField) search.view().subviews().get(0);
        try {
            field.setStringValue("gam");
            // The filter is applied when textDidChange is called, so each new value is followed by
            // that call.
            field.textDidChange(null);
            assertNotNull(menu.itemWithTitle("Gamma"));
            assertNull(menu.itemWithTitle("Work"));
            field.setStringValue("");
            field.textDidChange(null);
            assertNotNull(menu.itemWithTitle("Gamma"));
            assertNotNull(menu.itemWithTitle("Work"));
        }
        finally {
            field.setStringValue("");
            field.textDidChange(null);
        }
    }

    @Test
    void testClickConnectsThenReveals() throws Exception {
        // The first click mounts the volume
        assertTrue(app.open().itemWithTitle("Gamma").performAction());
        final Filesystem fs = mounted(gamma);
        assertTrue(fs.getMountpoint().isDirectory());
        assertEquals(NSCell.NSOnState, app.open().itemWithTitle("Gamma").state());
        // The next click shows it in a file browser window
        final long before = LaunchedApplication.shown(fs.getMountpoint(), 1);
        assertTrue(app.open().itemWithTitle("Gamma").performAction());
        LaunchedApplication.assertTrue(() -> LaunchedApplication.shown(fs.getMountpoint()) == before + 1);
        // The second click only reveals the volume: the same filesystem is still mounted.
        assertSame(fs, mounted(gamma));
    }

    /**
     * Collects the item titles in menu order, with separators as empty strings. The other menu
     * tests use it too.
     */
    static List<String> titles(final NSMenu menu) {
        final List<String> titles = new ArrayList<>();
        for(int i = 0; i < menu.numberOfItems().intValue(); i++) {
            titles.add(menu.itemAtIndex(new NSInteger(i)).title());
        }
        return titles;
    }
}
