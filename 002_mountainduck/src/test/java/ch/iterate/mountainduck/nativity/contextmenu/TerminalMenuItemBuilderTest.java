/*
 * Mounts an online SFTP volume once for the class and checks that picking Open in Terminal on a
 * file runs an AppleScript addressed to Terminal.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.binding.foundation.NSAppleScript;
import ch.cyberduck.core.sftp.SFTPProtocol;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.nativity.FinderVolume;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Open in Terminal from the Finder context menu, offered for SFTP servers
 */
class TerminalMenuItemBuilderTest {

    @TempDir
    static Path temp;

    private static FinderVolume volume;

    @BeforeAll
    static void mount() throws Exception {
        volume = FinderVolume.mount(temp, new SFTPProtocol(), ConnectMode.online);
        volume.open();
    }

    @AfterAll
    static void close() {
        volume.close();
    }

    @Test
    void testOpenInTerminal() {
        // For a file the shell starts in its folder
        volume.select("Open in Terminal", volume.local("a.txt"));
        // A script recorded by NSAppleScript passes if it starts with the tell block for Terminal
        // and changes into the server folder in single quotes; for a.txt that folder is
        // volume.server itself.
        assertTrue(NSAppleScript.executed().stream().anyMatch(s -> s.startsWith("tell application \"Terminal\"")
                && s.contains(String.format("cd '%s'", volume.server))));
    }
}
