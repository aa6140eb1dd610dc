/*
 * Writes c.txt straight into the server folder after the volume root is mounted and listed. It
 * checks that the volume listing does not show the file yet, then chooses Refresh on a.txt and
 * waits for the listing to include it.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Refresh from the Finder context menu lists the folder again from the server
 */
class ReloadMenuItemBuilderTest {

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
    void testRefresh() throws Exception {
        Files.write(volume.server.resolve("c.txt"), "New".getBytes());
        // Without a Refresh, listing the root through the volume still lacks the file just written
        // on the server.
        assertFalse(volume.list().contains("c.txt"));
        // Right-click on a file in the folder shown
        volume.select("Refresh", volume.local("a.txt"));
        // list is called inside the lambda, so each evaluation lists the root through the volume
        // again.
        LaunchedApplication.assertTrue(() -> volume.list().contains("c.txt"));
    }
}
