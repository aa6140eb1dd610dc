package ch.iterate.mountainduck.application;

import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A folder the Finder extension starts observing is refreshed from the server
 */
class FolderObservingMessageListenerTest {

    @TempDir
    static Path temp;

    /**
     * The volume is mounted online, so listings can be refreshed from the server folder.
     */
    @Test
    void testObservedFolderRefreshed() throws Exception {
        // Listings count as outdated after half a second and are checked every second
        final FinderVolume volume = FinderVolume.mount(temp, ConnectMode.online,
                "fs.monitor.interval.ms=1000", "fs.monitor.index.expire.ms=500");
        try {
            assertEquals(List.of("a.txt", "b.txt", "docs"), volume.list());
            // Added on the server: the folder shown in Finder does not know it yet
            Files.write(volume.server.resolve("c.txt"), "New".getBytes());
            // The listing is still cached here, so the new file is not yet visible.
            assertFalse(volume.list().contains("c.txt"));
            volume.send("startObservingFolder", volume.local());
            // This polls for up to 20 seconds until the refresh after observing brings the file
            // in.
            LaunchedApplication.assertTrue(() -> volume.list().contains("c.txt"));
        }
        finally {
            // The volume is closed even when an assertion fails, so the next test starts
            // unmounted.
            volume.close();
        }
    }
}
