/*
 * Mounts one online volume for the whole class and opens a Finder window on its root, then plays
 * the extension asking for context menus. testContextMenu checks the single application submenu,
 * its item titles and which items are enabled. It also checks that a path outside the volume gets
 * an empty list. testTwoVolumes connects a second bookmark, waits until both mountpoints are
 * filter folders, and checks that a selection spanning both volumes gets one child per volume
 * under Refresh and New Bookmark.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.service.DisabledRevealService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Finder context menu for files selected in a mounted volume
 */
class FinderContextMenuServiceTest {

    @TempDir
    static Path temp;

    private static FinderVolume volume;

    @BeforeAll
    static void mount() throws Exception {
        volume = FinderVolume.mount(temp, ConnectMode.online);
        // Lists the root and sends startObservingFolder, as a Finder window opening the volume
        // would.
        volume.open();
    }

    @AfterAll
    static void close() {
        volume.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void testContextMenu() {
        // This is the raw reply before FinderVolume.menu unwraps the first entry; the cast is
        // unchecked because the reply value is an Object.
        final List<Map<String, Object>> root = (List<Map<String, Object>>) volume.send("getContextMenuList", List.of(volume.local("a.txt")));
        // One submenu named after the application
        assertEquals(1, root.size());
        assertEquals(PreferencesFactory.get().getProperty("application.name"), root.get(0).get("title"));
        final List<Map<String, Object>> menu = volume.menu(volume.local("a.txt"));
        // titles drops "_SEPARATOR_" entries, so only the order of the named items must match.
        assertEquals(List.of("Refresh", "Keep Offline on Local Disk", "Delete on Local Disk", "Info", "Duplicate", "Share…", "Request files…",
                "Copy URL", "Open URL", "Restore", "New Bookmark"), FinderVolume.titles(menu));
        // Offline copies are for smart synchronization; no upload share for a file
        assertEquals(false, FinderVolume.item(menu, "Keep Offline on Local Disk").get("enabled"));
        assertEquals(false, FinderVolume.item(menu, "Request files…").get("enabled"));
        assertEquals(true, FinderVolume.item(menu, "Share…").get("enabled"));
        // Nothing for files outside the volume
        assertEquals(List.of(), volume.send("getContextMenuList", List.of(volume.server.resolve("a.txt").toString())));
    }

    @Test
    void testTwoVolumes() throws Exception {
        final Host other = new Host(new LocalProtocol());
        other.setNickname("Other");
        // Creates the other server folder inside the run folder, so it lies outside the first
        // volume's server folder.
        other.setDefaultPath(Files.createDirectories(temp.resolve("other")).toString());
        ConnectMode.set(other, ConnectMode.online);
        volume.app.controller().connect(other, new DisabledRevealService());
        final String mountpoint = LaunchedApplication.mounted(other).getMountpoint().getAbsolute();
        // Waits until the extension's filter holds both mountpoints before asking for a menu that
        // spans them.
        LaunchedApplication.assertTrue(() -> volume.filter().containsAll(List.of(volume.local(), mountpoint)));
        // Both volumes selected: one submenu item for each
        final List<Map<String, Object>> menu = volume.menu(volume.local(), mountpoint);
        // Compared as sets because the order of the per-volume children is not asserted.
        assertEquals(Set.of("Finder", "Other"), Set.copyOf(FinderVolume.titles(children(FinderVolume.item(menu, "Refresh")))));
        assertEquals(Set.of("Finder", "Other"), Set.copyOf(FinderVolume.titles(children(FinderVolume.item(menu, "New Bookmark")))));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> children(final Map<String, Object> item) {
        // Map.get gives null when the item has no contextMenuItems key.
        return (List<Map<String, Object>>) item.get("contextMenuItems");
    }
}
