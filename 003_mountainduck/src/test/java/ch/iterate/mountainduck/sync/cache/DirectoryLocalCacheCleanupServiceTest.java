/*
 * Checks which connect mode removes the local cache and the sync queue folder of a bookmark, that
 * a declining prompt keeps the cache, and that cleanup over a bookmark collection removes only the
 * caches whose folder is named by a UUID no bookmark in the collection uses. Both folders come
 * from the bookmark itself through LocalCache.directory and SyncQueue.directory, and the cache
 * root is set as a default under the temp support path. user.home is moved into the temp directory
 * for the test and restored afterwards.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;
import ch.iterate.mountainduck.sync.queue.SyncQueue;
import ch.iterate.mountainduck.sync.queue.SyncQueueCleanupServiceFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DirectoryLocalCacheCleanupServiceTest {

    @TempDir
    java.nio.file.Path temp;

    /**
     * Original user.home, so the restore after each test undoes the change for the rest of the
     * JVM.
     */
    private String home;

    @BeforeEach
    public void preferences() {
        final Preferences preferences = new Preferences();
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        // Keeps the support folder, and so the sync queue folder, inside the temp directory.
        preferences.setProperty("application.support.path", temp.resolve("support").toString());
        // Cache folder as the app sets it
        preferences.setDefault("fs.sync.cache.directory", temp.resolve("support").resolve("Cache").toString());
        // Trash of this user
        home = System.getProperty("user.home");
        System.setProperty("user.home", temp.toString());
    }

    @AfterEach
    public void restore() {
        System.setProperty("user.home", home);
    }

    @Test
    public void testCleanupByConnectMode() throws Exception {
        final Host bookmark = new Host(new LocalProtocol());
        bookmark.setDefaultPath(temp.toString());
        // Created up front so each cleanup below can be judged by whether the folder still exists.
        final java.nio.file.Path cache = Files.createDirectories(Paths.get(LocalCache.directory(bookmark).getAbsolute()));
        final java.nio.file.Path sync = Files.createDirectories(Paths.get(SyncQueue.directory(bookmark).getAbsolute()));
        // Online mode keeps no cache
        assertFalse(LocalCacheCleanupServiceFactory.get(ConnectMode.online).exists(bookmark));
        // Online cleanup runs without error and leaves both folders in place.
        LocalCacheCleanupServiceFactory.get(ConnectMode.online).cleanup(bookmark, LocalCacheCleanupService.Prompt.disabled);
        SyncQueueCleanupServiceFactory.get(ConnectMode.online).cleanup(bookmark);
        assertTrue(Files.exists(cache));
        assertTrue(Files.exists(sync));
        // Smart sync removes cache and queue of the bookmark, unless declined
        final LocalCacheCleanupService service = LocalCacheCleanupServiceFactory.get(ConnectMode.selective);
        assertTrue(service.exists(bookmark));
        // A prompt returning false declines, so the cache stays.
        service.cleanup(bookmark, () -> false);
        assertTrue(Files.exists(cache));
        // Prompt.disabled cleans up without asking.
        service.cleanup(bookmark, LocalCacheCleanupService.Prompt.disabled);
        assertFalse(Files.exists(cache));
        assertFalse(service.exists(bookmark));
        // Queue cleanup for smart sync is separate from cache cleanup and removes the sync folder.
        SyncQueueCleanupServiceFactory.get(ConnectMode.selective).cleanup(bookmark);
        assertFalse(Files.exists(sync));
        // Caches of bookmarks no longer in the collection
        Files.createDirectories(cache);
        // A sibling named by a random UUID that matches no bookmark, which cleanup must remove.
        final java.nio.file.Path orphan = Files.createDirectories(cache.resolveSibling(UUID.randomUUID().toString()));
        // A sibling whose name is not a UUID, which cleanup leaves as asserted below.
        final java.nio.file.Path other = Files.createDirectories(cache.resolveSibling("Temporary"));
        // The collection is stored under the temp directory and holds only this bookmark.
        final BookmarkCollection bookmarks = new BookmarkCollection(LocalFactory.get(temp.resolve("Bookmarks").toString()));
        bookmarks.add(bookmark);
        service.cleanup(bookmarks, LocalCacheCleanupService.Prompt.disabled);
        assertFalse(Files.exists(orphan));
        assertTrue(Files.exists(cache));
        assertTrue(Files.exists(other));
    }
}
