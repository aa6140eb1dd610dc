package ch.iterate.mountainduck.preferences;

import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The settings of the application as main sets them up on a machine where an earlier version kept its volumes in
 * the group container: the mount folder and the cache folder are created and named in the settings, and the old
 * mount folder becomes a link to the new one.
 */
class ApplicationUserDefaultsPreferencesTest {

    /**
     * Saved so that reset can restore the home folder after a test points it at a temporary
     * folder.
     */
    private final String home = System.getProperty("user.home");

    @AfterEach
    void reset() {
        System.clearProperty("user.defaults");
        System.setProperty("user.home", home);
        // A fresh Preferences keeps the folders set up here from reaching later tests.
        PreferencesFactory.set(new Preferences());
    }

    @Test
    void testSupportFolders(@TempDir final Path folder) throws Exception {
        // Support folders in the usual places below the home folder
        System.setProperty("user.defaults", Files.createFile(folder.resolve("user-defaults.properties")).toString());
        System.setProperty("user.home", folder.toString());
        final Path container = folder.resolve("Library/Group Containers/G69SCX94XU.volumes/Library/Application Support/Volumes");
        final Path previous = Files.createDirectories(container.resolve("Volumes"));
        // An empty volume folder left with the file browser's .DS_Store
        Files.write(Files.createDirectories(previous.resolve("server")).resolve(".DS_Store"), new byte[]{0});
        // The constructor does the setup; every check below reads its results.
        PreferencesFactory.set(new ApplicationUserDefaultsPreferences());
        final Preferences preferences = PreferencesFactory.get();
        final Path volumes = folder.resolve("Library/Application Support/Volumes/Volumes");
        assertEquals(volumes.toString(), preferences.getProperty("mount.directory"));
        assertTrue(Files.isDirectory(volumes));
        // The old mount folder is replaced by a symbolic link to the new one.
        assertEquals(volumes, Files.readSymbolicLink(previous));
        // The empty volume folder was not moved across.
        assertFalse(Files.exists(volumes.resolve("server")));
        final Path cache = Paths.get(preferences.getProperty("fs.sync.cache.directory"));
        assertEquals("Cache", cache.getFileName().toString());
        assertTrue(Files.isDirectory(cache));
        // No cache folder before: a fresh install starts in integrated mode
        assertEquals(ConnectMode.integrated.name(), preferences.getProperty("fs.sync.mode"));
        // Icon of the Finder menu named by the branding
        assertEquals("sync.tiff", preferences.getProperty("nativity.contextmenu.icon.reload.path"));
    }
}
