/*
 * Mounts an online volume once for the class and checks, through the pasteboard and the workspace,
 * the URLs that the context menu copies and opens for files.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.binding.application.NSPasteboard;
import ch.cyberduck.binding.application.NSWorkspace;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Copy URL and Open URL from the Finder context menu
 */
class UrlMenuItemBuilderTest {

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
    void testCopyAndOpenUrl() {
        // The expected URL is the file URI of the server copy, so the menu must map the local file
        // to its server path.
        final String url = volume.server.resolve("a.txt").toUri().toString();
        volume.select("Copy URL", volume.local("a.txt"));
        // Read as NSStringPboardType, the plain string type of the pasteboard.
        assertEquals(url, NSPasteboard.generalPasteboard().stringForType("NSStringPboardType"));
        volume.select("Open URL", volume.local("a.txt"));
        assertTrue(NSWorkspace.sharedWorkspace().openedItems().contains(url));
    }

    @Test
    void testCopyUrls() {
        // Two files: one group of file URLs, copied together one a line
        volume.select("File URL", volume.local("a.txt"), volume.local("b.txt"));
        // The expected text joins the two URIs with the platform line separator, in the order the
        // files were selected, with no separator after the last.
        assertEquals(volume.server.resolve("a.txt").toUri() + System.lineSeparator() + volume.server.resolve("b.txt").toUri(),
                NSPasteboard.generalPasteboard().stringForType("NSStringPboardType"));
    }
}
