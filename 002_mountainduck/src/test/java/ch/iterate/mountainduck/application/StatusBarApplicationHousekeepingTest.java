package ch.iterate.mountainduck.application;

import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostReaderFactory;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.serializer.PlistWriter;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ch.iterate.mountainduck.application.LaunchedApplication.mounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Launched after an earlier version quit with a volume mounted: bookmarks that kept a smart synchronization cache
 * get that connect mode set, the cache of a deleted bookmark is moved to the trash, and the volume mounted at the last
 * quit is mounted again.
 */
class StatusBarApplicationHousekeepingTest {

    /**
     * Application support, sessions, cache and trash all live under this folder.
     */
    @TempDir
    static Path folder;

    @Test
    void testLaunchAfterEarlierVersion() throws Exception {
        final Host foxtrot = LaunchedApplication.bookmark("Foxtrot", folder.resolve("foxtrot"));
        final Host golf = LaunchedApplication.bookmark("Golf", folder.resolve("golf"));
        final Path cache = folder.resolve("support").resolve("Cache");
        final String orphan = UUID.randomUUID().toString();
        // This runs before the application starts and leaves what an earlier version would have
        // left on disk.
        final LaunchedApplication app = LaunchedApplication.launch(folder, () -> {
            try {
                BookmarkCollection.defaultCollection().add(foxtrot);
                BookmarkCollection.defaultCollection().add(golf);
                // Cache of Foxtrot kept in smart synchronization, and of a bookmark deleted since
                Files.createDirectories(cache.resolve(foxtrot.getUuid()));
                // The orphan cache holds a file so that the move to the trash can be checked with
                // its contents.
                Files.write(Files.createDirectories(cache.resolve(orphan)).resolve("a.txt"), "Deleted".getBytes());
                // Foxtrot was mounted when the application quit
                new PlistWriter<Host>().write(foxtrot, LocalFactory.get(
                        Files.createDirectories(folder.resolve("support").resolve("Sessions")).resolve(foxtrot.getUuid() + ".session").toString()));
            }
            catch(Exception e) {
                throw new IllegalStateException(e);
            }
        }, "browser.serialize=true");
        try {
            // Mounted again, with the cache it kept
            final Filesystem fs = mounted(foxtrot);
            assertTrue(fs.getMountpoint().isDirectory());
            // The existing cache folder of the bookmark is reused, not created anew.
            assertTrue(Path.of(fs.getLocalCache().getDirectory().getAbsolute()).startsWith(cache.resolve(foxtrot.getUuid())));
            assertNull(FilesystemMountRegistry.get().get(golf));
            assertEquals(ConnectMode.selective, ConnectMode.get(HostReaderFactory.get().read(BookmarkCollection.defaultCollection().getFile(foxtrot))));
            // Golf kept no cache, so its connect mode is left unset.
            assertFalse(ConnectMode.isConfigured(HostReaderFactory.get().read(BookmarkCollection.defaultCollection().getFile(golf))));
            LaunchedApplication.assertTrue(() -> !Files.exists(cache.resolve(orphan)));
            assertTrue(Files.exists(folder.resolve(".Trash").resolve(orphan).resolve("a.txt")));
        }
        finally {
            // The application is launched inside the test, so it is closed here even when an
            // assertion fails.
            app.close();
        }
    }
}
