package ch.iterate.mountainduck.nativity;

import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService.Badge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.liferay.nativity.control.NativityMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Badges of files in a smart synchronization volume, as the Finder extension asks for them
 */
class FinderImageFileIconServiceTest {

    @TempDir
    static Path temp;

    private static FinderVolume volume;

    @BeforeAll
    static void mount() throws Exception {
        // Name stored composed on the server
        Files.write(Files.createDirectories(temp.resolve("server")).resolve("caf\u00e9.txt"), "Coffee".getBytes());
        // Smart synchronization, so files stay online until read.
        volume = FinderVolume.mount(temp, ConnectMode.selective);
        volume.open();
    }

    @AfterAll
    static void close() {
        volume.close();
    }

    @Test
    void testBadges() throws Exception {
        // Opened, so downloaded
        volume.read("a.txt");
        // Badge ids are 2 shifted left by the ordinal, e.g. ordinal 0 gives 2 and ordinal 3 gives
        // 16.
        assertEquals(2 << Badge.uptodate.ordinal(), volume.badge("a.txt"));
        // b.txt has never been read, so it is only on the server.
        assertEquals(2 << Badge.online.ordinal(), volume.badge("b.txt"));
        // Saved while sync is paused: waiting to upload
        volume.app.controller().pauseSyncClicked(null);
        volume.write("c.txt", "New");
        assertEquals(2 << Badge.paused.ordinal(), volume.badge("c.txt"));
        // The extension is told to ask again for the badge of the new file in the observed folder
        assertTrue(volume.control.getSentMessages().stream().filter(m -> m.getCommand().equals("refreshIcons"))
                .map(NativityMessage::getValue).anyMatch(v -> v.toString().contains(volume.local("c.txt"))));
        // Outside the volume
        assertEquals(-1, volume.send("getFileIconId", volume.server.resolve("a.txt").toString()));
        // The extension connects and the app registers its nine badge images, each with its own id
        volume.control.fireSocketOpenListeners();
        // distinct() counts ids, so two images sharing an id would bring the count below nine.
        assertEquals(9, volume.control.getSentMessages().stream().filter(m -> m.getCommand().equals("registerIconWithId"))
                .map(m -> ((Map<?, ?>) m.getValue()).get("iconId")).distinct().count());
    }

    /**
     * Uses café.txt, which the shared volume was mounted with in composed form; the lookup must
     * match the decomposed spelling.
     */
    @Test
    void testDecomposedName() {
        // Finder names the file decomposed
        assertEquals(2 << Badge.online.ordinal(), volume.badge("cafe\u0301.txt"));
    }
}
