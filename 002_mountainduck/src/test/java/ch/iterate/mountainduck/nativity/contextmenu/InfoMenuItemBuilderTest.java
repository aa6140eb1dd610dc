/*
 * Chooses Info on a.txt in the mounted volume and checks that an AppleScript was run telling
 * Finder to open the information window of that file's POSIX path.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.binding.foundation.NSAppleScript;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Info from the Finder context menu opens the information window of the file in the volume
 */
class InfoMenuItemBuilderTest {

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
    void testInfo() {
        volume.select("Info", volume.local("a.txt"));
        // Every script NSAppleScript recorded is searched, so other scripts the app ran don't
        // matter; the path is the volume path from local, not the server file.
        assertTrue(NSAppleScript.executed().stream().anyMatch(s -> s.startsWith("tell application \"Finder\"")
                && s.contains(String.format("open information window of (POSIX file \"%s\" as alias)", volume.local("a.txt")))));
    }
}
