/*
 * Mounts one selective-mode volume under a temporary folder, shared by every test of the class: it
 * is opened once before the tests and closed once after. Each test picks context menu items by
 * title through select, then checks the file's badge, its copy in the local cache and its copy on
 * the server.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.AbstractPath;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService.Badge;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Offline copies on the local disk and retry of a failed upload, chosen from the Finder context menu of a smart
 * synchronization volume
 */
class SyncMenuItemBuilderTest {

    /**
     * Static so the static mount method can use it; the folder lives for the whole class.
     */
    @TempDir
    static Path temp;

    private static FinderVolume volume;

    @BeforeAll
    static void mount() throws Exception {
        volume = FinderVolume.mount(temp, ConnectMode.selective);
        volume.open();
    }

    @AfterAll
    static void close() {
        volume.close();
    }

    @Test
    void testKeepOfflineAndDelete() throws Exception {
        // Local cache file for a.txt: the server path becomes a cyberduck path of type file, and
        // the local cache maps it to an absolute local path.
        final Path cached = Path.of(volume.fs.getLocalCache().toLocal(new ch.cyberduck.core.Path(
                volume.server.resolve("a.txt").toString(), EnumSet.of(AbstractPath.Type.file))).getAbsolute());
        volume.select("Keep Offline on Local Disk", volume.local("a.txt"));
        // The expected badge is 2 shifted left by the ordinal, which equals 1 << (ordinal + 1).
        LaunchedApplication.assertTrue(() -> volume.badge("a.txt") == 2 << Badge.synced.ordinal());
        assertEquals("Hello", Files.readString(cached));
        // Kept offline already
        assertEquals(false, FinderVolume.item(volume.menu(volume.local("a.txt")), "Keep Offline on Local Disk").get("enabled"));
        volume.select("Delete on Local Disk", volume.local("a.txt"));
        LaunchedApplication.assertTrue(() -> volume.badge("a.txt") == 2 << Badge.online.ordinal());
        // Deleting on the local disk leaves the cache file in place but empties it, while the
        // server copy keeps its contents.
        assertEquals(0L, Files.size(cached));
        assertEquals("Hello", Files.readString(volume.server.resolve("a.txt")));
    }

    @Test
    void testRetry() throws Exception {
        // The server holds a folder of that name, so the new file fails to upload
        final Path file = volume.server.resolve("c.txt");
        // Created on the server before the local write, so the upload of c.txt meets a folder.
        Files.createDirectories(file);
        volume.write("c.txt", "New");
        LaunchedApplication.assertTrue(() -> volume.badge("c.txt") == 2 << Badge.error.ordinal());
        LaunchedApplication.assertTrue(() -> FinderVolume.titles(volume.menu(volume.local("c.txt"))).contains(String.format("• Access denied. %s is a folder", file)));
        // Retried once the folder is gone
        Files.delete(file);
        volume.select("Retry", volume.local("c.txt"));
        LaunchedApplication.assertTrue(() -> Files.isRegularFile(file));
        assertEquals("New", Files.readString(file));
        // Only the error badge is ruled out; any other badge passes.
        LaunchedApplication.assertTrue(() -> volume.badge("c.txt") != 2 << Badge.error.ordinal());
    }
}
