/*
 * Tests the Sync panel through its controls, in two cases. In the first case, the default connect
 * mode is changed while a bookmark has cached files: the test answers the alert, waits for the
 * cache to go, then checks the alert text, the Trash and the bookmark's mode. In the second case,
 * cache and mount locations are picked through path controls, and the test checks which picks are
 * kept in the preferences. After each test, the window is closed, the alert hook is removed and
 * the system properties are put back.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSPathControl;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SyncPreferencesPanelControllerTest {

    /**
     * This folder is static, so both tests share it: folders such as server and .Trash stay in
     * place for the other test.
     */
    @TempDir
    static Path folder;

    private final String home = System.getProperty("user.home");

    @AfterEach
    void reset() {
        // Closes the window first, so that the next test opens a new one.
        PreferencesWindow.close();
        // Removes the answer hook that the first test installs, so later alerts are not recorded
        // in its list.
        NSAlert.setAnswer(null);
        System.clearProperty("user.defaults");
        System.setProperty("user.home", home);
    }

    /**
     * A person switches the default connect mode from smart synchronization to online: the cache of the bookmark
     * following the default is trashed after the Trash Cache alert, and the bookmark connects online from now on.
     */
    @Test
    void testChangeConnectModeTrashesCache() throws Exception {
        // The extra setting makes Smart Synchronization the default mode, and the bookmark below
        // follows that default.
        PreferencesWindow.settings(folder, "fs.sync.mode=selective");
        final Host bookmark = new Host(new LocalProtocol());
        bookmark.setDefaultPath(Files.createDirectories(folder.resolve("server")).toString());
        BookmarkCollection.defaultCollection().add(bookmark);
        // The bookmark's cache is a folder named by its uuid inside fs.sync.cache.directory. One
        // file is written there, so the Trash can be checked for it later.
        final Path cache = Files.createDirectories(Paths.get(PreferencesFactory.get().getProperty("fs.sync.cache.directory"), bookmark.getUuid()));
        Files.write(cache.resolve("a.txt"), new byte[]{1});
        final List<NSAlert> shown = new CopyOnWriteArrayList<>();
        // Records each alert and answers with the default option, which confirms Trash Cache.
        NSAlert.setAnswer(s -> {
            shown.add((NSAlert) s);
            return SheetCallback.DEFAULT_OPTION;
        });
        final NSView panel = PreferencesWindow.select(PreferencesWindow.open(), "sync");
        final NSPopUpButton modes = PreferencesWindow.control(panel, "syncPopupClicked:");
        assertEquals("Smart Synchronization", modes.titleOfSelectedItem());
        assertTrue(modes.isEnabled());
        assertNotNull(modes.itemWithTitle("Online"));
        // The index checkbox is expected on when the mode is Smart Synchronization.
        assertEquals(NSCell.NSOnState, PreferencesWindow.<NSButton>control(panel, "syncIndexCheckboxClicked:").state());

        modes.selectItemWithTitle("Online");
        modes.performClick(null);
        // Waits at most 100 × 50 ms = 5 s for the cache to vanish after the click returns, and
        // stops early as soon as it is gone.
        for(int i = 0; i < 100 && Files.exists(cache); i++) {
            Thread.sleep(50L);
        }
        // Exactly one alert is shown, because only one bookmark follows the default mode.
        assertEquals(1, shown.size());
        assertEquals("Trash Cache", shown.get(0).messageText());
        assertEquals(String.format("Trash cached files of previous Smart Synchronization connect mode for %s",
                BookmarkNameProvider.toString(bookmark)), shown.get(0).informativeText());
        assertFalse(Files.exists(cache));
        // The trashed folder keeps its uuid name and its file, under .Trash in the temporary
        // folder.
        assertTrue(Files.exists(folder.resolve(".Trash").resolve(bookmark.getUuid()).resolve("a.txt")));
        // The bookmark has no mode of its own, so it now reads the new default.
        assertEquals(ConnectMode.online, ConnectMode.get(bookmark));
    }

    /**
     * The cache and mount locations a person picks are kept unless one would lie in the other or the folder is not
     * writable; picking the default location again drops the choice.
     */
    @Test
    void testLocations() throws Exception {
        PreferencesWindow.settings(folder);
        final Preferences preferences = PreferencesFactory.get();
        final String cache = preferences.getProperty("fs.sync.cache.directory");
        final String volumes = preferences.getProperty("mount.directory");
        final NSView panel = PreferencesWindow.select(PreferencesWindow.open(), "sync");
        final NSPathControl cacheLocation = PreferencesWindow.control(panel, "syncCachePathControlClicked:");
        final NSPathControl mountLocation = PreferencesWindow.control(panel, "mountLocationPathControlClicked:");
        // Both controls start at the paths held in the preferences.
        assertEquals(cache, cacheLocation.URL().path());
        assertEquals(volumes, mountLocation.URL().path());
        // Inside the mount location
        cacheLocation.setURL(NSURL.fileURLWithPath(Files.createDirectories(Paths.get(volumes, "Cache")).toString()));
        // This cache location lies inside the mount location, so it is refused and the preference
        // keeps its old value.
        cacheLocation.performClick(null);
        assertEquals(cache, preferences.getProperty("fs.sync.cache.directory"));
        // Not writable
        final Path readonly = Files.createDirectories(folder.resolve("readonly"));
        // Takes away write permission for owner, group and others.
        Files.setPosixFilePermissions(readonly, PosixFilePermissions.fromString("r-xr-xr-x"));
        cacheLocation.setURL(NSURL.fileURLWithPath(readonly.toString()));
        cacheLocation.performClick(null);
        // After a refused pick, the control itself goes back to the previous path, not only the
        // preference.
        assertEquals(cache, cacheLocation.URL().path());
        assertEquals(cache, preferences.getProperty("fs.sync.cache.directory"));
        // Elsewhere
        final Path other = Files.createDirectories(folder.resolve("Other Cache"));
        cacheLocation.setURL(NSURL.fileURLWithPath(other.toString()));
        cacheLocation.performClick(null);
        // A writable folder outside the mount location is accepted as it stands.
        assertEquals(other.toString(), preferences.getProperty("fs.sync.cache.directory"));
        // Mount location inside the cache
        mountLocation.setURL(NSURL.fileURLWithPath(Files.createDirectories(other.resolve("Volumes")).toString()));
        // This is the same check in the other direction: a mount location inside the cache is
        // refused.
        mountLocation.performClick(null);
        assertEquals(volumes, preferences.getProperty("mount.directory"));
        // Back to the default
        cacheLocation.setURL(NSURL.fileURLWithPath(cache));
        cacheLocation.performClick(null);
        // After the default path is picked again, the property reads the default path.
        assertEquals(cache, preferences.getProperty("fs.sync.cache.directory"));
    }
}
