/*
 * Mounts one online volume, chooses Share… on a.txt, then chooses Request files… on the docs
 * folder. Each time it waits until the general pasteboard holds the file URI of that server path
 * as a string. It then checks that an alert was shown: Create Download Share naming a.txt for the
 * file, and Create Upload Share for the folder.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSPasteboard;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Share links from the Finder context menu, shown and copied to the pasteboard
 */
class ShareMenuItemBuilderTest {

    @TempDir
    static Path temp;

    private static FinderVolume volume;

    @BeforeAll
    static void mount() throws Exception {
        volume = FinderVolume.mount(temp, ConnectMode.online);
        volume.open();
    }

    @AfterAll
    static void close() {
        volume.close();
    }

    @Test
    void testShare() throws Exception {
        // The same general pasteboard is read after both selections, so the second check passes
        // only once the folder's URI has replaced the file's.
        final NSPasteboard pasteboard = NSPasteboard.generalPasteboard();
        // Download link for a file, copied with the default button
        volume.select("Share…", volume.local("a.txt"));
        LaunchedApplication.assertTrue(() -> volume.server.resolve("a.txt").toUri().toString().equals(pasteboard.stringForType("NSStringPboardType")));
        // app.shown holds everything the app displayed; the alert is matched by its message text
        // and, for the file, by informative text naming a.txt.
        assertTrue(volume.app.shown.stream().anyMatch(s -> s instanceof NSAlert && "Create Download Share".equals(((NSAlert) s).messageText())
                && ((NSAlert) s).informativeText().contains("a.txt")));
        // Upload link for a folder
        volume.select("Request files…", volume.local("docs"));
        LaunchedApplication.assertTrue(() -> volume.server.resolve("docs").toUri().toString().equals(pasteboard.stringForType("NSStringPboardType")));
        assertTrue(volume.app.shown.stream().anyMatch(s -> s instanceof NSAlert && "Create Upload Share".equals(((NSAlert) s).messageText())));
    }
}
