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
 * The server's own actions in the Finder context menu, run on the server for each selected file
 */
class CustomActionMenuItemBuilderTest {

    /**
     * JUnit creates this folder once for the class, so all tests in the class share one volume
     * mounted below it.
     */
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
    void testDuplicate() throws Exception {
        // The action the folder-backed server offers for files, chosen for two selected files
        volume.select("Duplicate", volume.local("a.txt"), volume.local("b.txt"));
        // The copies appear after the menu action returns, so this polls until both exist; the
        // contents are read only after that.
        LaunchedApplication.assertTrue(() -> Files.exists(volume.server.resolve("a copy.txt")) && Files.exists(volume.server.resolve("b copy.txt")));
        assertEquals("Hello", Files.readString(volume.server.resolve("a copy.txt")));
        // Each copy must hold its own source's contents, so copies made from the wrong file fail
        // here.
        assertEquals("World!", Files.readString(volume.server.resolve("b copy.txt")));
    }
}
