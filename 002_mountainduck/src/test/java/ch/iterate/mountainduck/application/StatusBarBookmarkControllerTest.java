/*
 * Launches the app with one bookmark, Echo, and answers sheets so that bookmark sheets stay open
 * while alerts take their default button. The tests drive the real sheet the way a person would:
 * they find controls by walking the window's view tree from its content view, set values and click
 * buttons. They then check the result in the bookmark file read back from the bookmark folder, in
 * the mount registry, in the cache folder and in the menu. Controls are found by title or by a
 * menu item they contain.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSTextField;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostReaderFactory;
import ch.cyberduck.core.Local;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ch.iterate.mountainduck.application.LaunchedApplication.mounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The bookmark sheet with its controls bound from its nib, as a person fills it in and clicks its buttons: a new
 * bookmark from "Open Connection…", and the editor of a saved one.
 */
class StatusBarBookmarkControllerTest {

    @TempDir
    static Path folder;

    private static LaunchedApplication app;
    /**
     * Echo is the only bookmark at launch, so in testOpenConnectionAddsBookmark the one bookmark
     * that is not Echo is the new one.
     */
    private static Host echo;

    @BeforeAll
    static void launch() throws Exception {
        echo = LaunchedApplication.bookmark("Echo", folder.resolve("echo"));
        // bookmark.connect.override is passed at launch, the only property this class sets.
        app = LaunchedApplication.launch(folder, Collections.singletonList(echo), "bookmark.connect.override=true");
        // The sheet stays open for the person to fill in, alerts get their default button
        app.answer(s -> s instanceof StatusBarBookmarkController ? NSAlert.NO_ANSWER : SheetCallback.DEFAULT_OPTION);
    }

    @AfterAll
    static void close() {
        app.close();
    }

    @Test
    void testOpenConnectionAddsBookmark() throws Exception {
        // The folder must exist, as it is the server path that Connect mounts from the local disk.
        final Path server = Files.createDirectories(folder.resolve("new"));
        assertTrue(app.open().itemWithTitle("Open Connection…").performAction());
        // The sheet just opened is the last controller in the shown list.
        final StatusBarBookmarkController sheet = (StatusBarBookmarkController) app.shown.get(app.shown.size() - 1);
        // The bookmark already exists in the collection as soon as the sheet opens, before any
        // field is filled in.
        final Host bookmark = BookmarkCollection.defaultCollection().stream().filter(h -> !h.equals(echo)).findFirst().orElseThrow();
        // The protocol popup is the one holding a Local Disk item, and Local Disk is selected for
        // a new bookmark.
        assertEquals("Local Disk", popup(sheet, p -> null != p.itemWithTitle("Local Disk")).titleOfSelectedItem());
        // Type the folder of the server in the path field, below the server and port fields
        final NSTextField path = (NSTextField) views(sheet).stream().filter(v -> v.getClass() == NSTextField.class).skip(2).findFirst().orElseThrow();
        path.setStringValue(server.toString());
        // Setting the string alone sends no change; calling textDidChange passes the edit to the
        // sheet, which saves it to the file read below.
        path.textDidChange(null);
        assertEquals(server.toString(), HostReaderFactory.get().read(BookmarkCollection.defaultCollection().getFile(bookmark)).getDefaultPath());
        button(sheet, "Connect").performClick(null);
        assertTrue(mounted(bookmark).getMountpoint().isDirectory());
        // The new bookmark's menu row is titled with its hostname.
        assertNotNull(app.open().itemWithTitle(bookmark.getHostname()));
    }

    @Test
    void testEditBookmark() throws Exception {
        final StatusBarBookmarkController sheet = this.edit();
        // The connect mode popup is the one holding a Smart Synchronization item, and it starts at
        // Default.
        final NSPopUpButton mode = popup(sheet, p -> null != p.itemWithTitle("Smart Synchronization"));
        assertEquals("Default", mode.titleOfSelectedItem());
        final NSPopUpButton versioning = popup(sheet, p -> null != p.itemWithTitle("Enable Versioning"));
        // The versioning row must be visible for Echo before it can be chosen.
        assertFalse(versioning.superview().isHidden());
        assertEquals("Default", versioning.titleOfSelectedItem());
        // Choose versioning, sync mode and read only, then connect
        versioning.selectItemWithTitle("Enable Versioning");
        // Selecting a title does not send the popup's action; the click does, so the sheet applies
        // the choice.
        versioning.performClick(null);
        mode.selectItemWithTitle("Smart Synchronization");
        mode.performClick(null);
        // Checked on the in-memory bookmark; the saved file is checked after connecting.
        LaunchedApplication.assertTrue(() -> ConnectMode.get(echo) == ConnectMode.selective);
        final NSButton readonly = button(sheet, "Read only");
        readonly.performClick(null);
        assertEquals(NSCell.NSOnState, readonly.state());
        // Saved in the bookmark folder
        assertTrue(HostReaderFactory.get().read(BookmarkCollection.defaultCollection().getFile(echo)).getReadonly());
        button(sheet, "Connect").performClick(null);
        final Local mountpoint = mounted(echo).getMountpoint();
        assertEquals(ConnectMode.selective, ConnectMode.get(HostReaderFactory.get().read(BookmarkCollection.defaultCollection().getFile(echo))));
        // Read only shows as a mount point without owner write permission.
        assertFalse(Files.getPosixFilePermissions(Paths.get(mountpoint.getAbsolute())).contains(PosixFilePermission.OWNER_WRITE));
        // Smart synchronization keeps a cache folder named by the bookmark UUID under the support
        // folder.
        assertTrue(Files.isDirectory(folder.resolve("support").resolve("Cache").resolve(echo.getUuid())));
        // While mounted the connection cannot be changed
        final StatusBarBookmarkController mounted = this.edit();
        // While mounted, the mode, read only, Delete and Connect controls are all disabled, but
        // the saved versioning choice is still shown.
        assertFalse(popup(mounted, p -> null != p.itemWithTitle("Smart Synchronization")).isEnabled());
        assertFalse(button(mounted, "Read only").isEnabled());
        assertFalse(button(mounted, "Delete").isEnabled());
        assertFalse(button(mounted, "Connect").isEnabled());
        assertEquals("Enable Versioning", popup(mounted, p -> null != p.itemWithTitle("Enable Versioning")).titleOfSelectedItem());
        // Disconnect and delete
        button(mounted, "Disconnect").performClick(null);
        LaunchedApplication.assertTrue(() -> null == FilesystemMountRegistry.get().get(echo) && !mountpoint.exists());
        // Delete becomes enabled again only once the unmount has finished.
        LaunchedApplication.assertTrue(() -> button(mounted, "Delete").isEnabled());
        // The Delete Bookmark alert gets its default button from the answer set in launch, so the
        // click goes on to remove the bookmark file.
        button(mounted, "Delete").performClick(null);
        assertFalse(BookmarkCollection.defaultCollection().getFile(echo).exists());
        // Deleting also closes the sheet window.
        assertFalse(mounted.window().isVisible());
        // The cache folder of the deleted bookmark is removed as well.
        LaunchedApplication.assertTrue(() -> !Files.exists(folder.resolve("support").resolve("Cache").resolve(echo.getUuid())));
        assertTrue(app.shown.stream().anyMatch(s -> s instanceof NSAlert && "Delete Bookmark".equals(((NSAlert) s).messageText())));
    }

    /**
     * Click Edit Bookmark in the submenu of the bookmark row
     */
    private StatusBarBookmarkController edit() {
        final NSMenu submenu = app.open().itemWithTitle("Echo").submenu();
        submenu.open();
        assertTrue(submenu.itemWithTitle("Edit Bookmark").performAction());
        // The edit sheet is the last controller shown after the menu action.
        final StatusBarBookmarkController sheet = (StatusBarBookmarkController) app.shown.get(app.shown.size() - 1);
        assertTrue(sheet.window().isVisible());
        return sheet;
    }

    /**
     * Lists the content view and all views below it, each parent before its children.
     */
    private static List<NSView> views(final StatusBarBookmarkController sheet) {
        final List<NSView> views = new ArrayList<>();
        collect(sheet.window().contentView(), views);
        return views;
    }

    /**
     * Depth-first and pre-order, which is the order the skip(2) lookup of the path field depends
     * on.
     */
    private static void collect(final NSView view, final List<NSView> views) {
        views.add(view);
        for(NSView v : view.subviews()) {
            collect(v, views);
        }
    }

    private static NSView view(final StatusBarBookmarkController sheet, final Predicate<NSView> match) {
        // Takes the first match in tree order and throws NoSuchElementException when none matches.
        return views(sheet).stream().filter(match).findFirst().orElseThrow();
    }

    private static NSButton button(final StatusBarBookmarkController sheet, final String title) {
        // NSPopUpButton is excluded because it is also an NSButton, whose title would be that of
        // its selected item.
        return (NSButton) view(sheet, v -> v instanceof NSButton && !(v instanceof NSPopUpButton) && title.equals(((NSButton) v).title()));
    }

    private static NSPopUpButton popup(final StatusBarBookmarkController sheet, final Predicate<NSPopUpButton> match) {
        // The predicate receives the popup already cast, so callers can ask it for its items.
        return (NSPopUpButton) view(sheet, v -> v instanceof NSPopUpButton && match.test((NSPopUpButton) v));
    }
}
