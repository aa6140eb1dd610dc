/*
 * Launches the application once for the whole class, with three bookmarks in a temporary folder,
 * and clicks items of their submenus from the status bar menu. Each test connects its own
 * bookmark, so the mounts do not get in each other's way. Alpha checks Show in Finder and Open in
 * Web Browser, Shell checks Open in Terminal, and Delta is deleted while mounted.
 */
package ch.iterate.mountainduck.application.menu;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSAppleScript;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.sftp.SFTPProtocol;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ch.iterate.mountainduck.application.LaunchedApplication.mounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The submenu of a bookmark row: show the volume in a file browser window, open the server in a web browser or a
 * terminal, and delete the bookmark.
 */
class BookmarkMenuHandlerTest {

    @TempDir
    static java.nio.file.Path folder;

    /**
     * One launched application is shared by both tests and is closed after the last one.
     */
    private static LaunchedApplication app;
    private static Host alpha;
    private static Host shell;
    private static Host delta;

    @BeforeAll
    static void launch() throws Exception {
        alpha = LaunchedApplication.bookmark("Alpha", folder.resolve("alpha"));
        shell = LaunchedApplication.bookmark("Shell", folder.resolve("shell"));
        // SFTP on port 22 makes Shell the bookmark of an SSH server.
        shell.setProtocol(new SFTPProtocol());
        shell.setPort(22);
        delta = LaunchedApplication.bookmark("Delta", folder.resolve("delta"));
        // Smart Synchronization gives Delta a cache folder and a sync queue folder, and deleting
        // the bookmark must remove both.
        ConnectMode.set(delta, ConnectMode.selective);
        // The extra setting lets Delete Bookmark be used on a bookmark that is still mounted.
        app = LaunchedApplication.launch(folder, Arrays.asList(alpha, shell, delta),
                "menu.bookmark.connected.delete.enable=true");
    }

    @AfterAll
    static void close() {
        app.close();
    }

    @Test
    void testShowOpenInBrowserAndTerminal() throws Exception {
        app.controller().connect(alpha);
        final Local mountpoint = mounted(alpha).getMountpoint();
        final NSMenu submenu = app.open().itemWithTitle("Alpha").submenu();
        submenu.open();
        // The empty title is the separator. Alpha is not an SSH server, so there is no Open in
        // Terminal item.
        assertEquals(Arrays.asList("Connect", "Disconnect", "Show in Finder", "Open in Web Browser", "Edit Bookmark", "", "Delete Bookmark"),
                StatusBarBookmarkMenuDelegateTest.titles(submenu));
        // Connect is disabled because Alpha is already mounted.
        assertFalse(submenu.itemWithTitle("Connect").isEnabled());
        // The count is taken before the click, so the check below expects exactly one more reveal
        // of this mountpoint.
        final long shown = LaunchedApplication.shown(mountpoint, 1);
        assertTrue(submenu.itemWithTitle("Show in Finder").performAction());
        LaunchedApplication.assertTrue(() -> LaunchedApplication.shown(mountpoint) == shown + 1);
        assertTrue(submenu.itemWithTitle("Open in Web Browser").performAction());
        // For a local bookmark, the web URL is the file URI of its default path.
        LaunchedApplication.assertTrue(() -> NSWorkspace.sharedWorkspace().openedItems().contains(folder.resolve("alpha").toUri().toString()));
        // Only bookmarks of SSH servers open in a terminal, in their folder
        final NSMenu ssh = app.open().itemWithTitle("Shell").submenu();
        ssh.open();
        assertTrue(ssh.itemWithTitle("Open in Terminal").performAction());
        // The script asks Terminal to change into the bookmark's path, which is quoted in single
        // quotes.
        assertTrue(NSAppleScript.executed().stream().anyMatch(s -> s.startsWith("tell application \"Terminal\"")
                && s.contains(String.format("cd '%s'", folder.resolve("shell")))));
    }

    @Test
    void testDeleteMountedBookmark() throws Exception {
        app.controller().connect(delta);
        final Local mountpoint = mounted(delta).getMountpoint();
        final Local bookmark = BookmarkCollection.defaultCollection().getFile(delta);
        // The cache lies under support/Cache and the queue under the folder named by
        // fs.sync.folder.name, each in a folder named by Delta's uuid.
        final java.nio.file.Path cache = folder.resolve("support").resolve("Cache").resolve(delta.getUuid());
        final java.nio.file.Path queue = folder.resolve("support").resolve(PreferencesFactory.get().getProperty("fs.sync.folder.name")).resolve(delta.getUuid());
        assertTrue(bookmark.exists());
        assertTrue(Files.isDirectory(cache));
        assertTrue(Files.isDirectory(queue));
        // Confirms only the Delete Bookmark alert and cancels any other sheet.
        app.answer(s -> s instanceof NSAlert && "Delete Bookmark".equals(((NSAlert) s).messageText())
                ? SheetCallback.DEFAULT_OPTION : SheetCallback.CANCEL_OPTION);
        final NSMenu submenu = app.open().itemWithTitle("Delta").submenu();
        submenu.open();
        assertTrue(submenu.itemWithTitle("Delete Bookmark").performAction());
        // The bookmark is gone at once, the volume and its cache after unmounting
        assertFalse(bookmark.exists());
        // A menu opened again no longer lists Delta.
        assertNull(app.open().itemWithTitle("Delta"));
        // Checks that the registry no longer holds the mount and that the mountpoint folder is
        // gone.
        LaunchedApplication.assertTrue(() -> null == FilesystemMountRegistry.get().get(delta) && !mountpoint.exists());
        LaunchedApplication.assertTrue(() -> !Files.exists(cache) && !Files.exists(queue));
    }
}
