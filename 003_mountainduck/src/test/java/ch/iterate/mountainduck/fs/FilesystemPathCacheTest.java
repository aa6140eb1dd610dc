/*
 * Opens filesystem operations over a local-protocol bookmark whose default path is a temporary
 * "server" folder holding two files, then tests its listing cache. The cases cover lookups
 * answered from a cached listing, invalidation with a new generation, expiry by the listing
 * timestamp, the switch that turns the lookup cache off, a stale listing put back after a delete,
 * and the cache lock held across nested calls. Each test gets fresh global preferences with the
 * filesystem defaults and a support path under the temporary directory, and the operations are
 * closed after every test.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.SingleThreadController;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;
import ch.iterate.mountainduck.service.DisabledReloadService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class FilesystemPathCacheTest {

    /**
     * An instance field, so JUnit gives each test its own directory and the server folder starts
     * with the same two files every time.
     */
    @TempDir
    java.nio.file.Path temp;

    private Preferences preferences;
    private java.nio.file.Path folder;
    private Path home;
    private SessionFilesystemOperations<Long> fs;

    @BeforeEach
    public void setup() throws Exception {
        preferences = new Preferences();
        // Installed globally before anything below reads preferences, so each test starts from the
        // filesystem defaults alone.
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        // A property, not a default, so it is used instead of any support path the defaults
        // supply.
        preferences.setProperty("application.support.path", temp.resolve("support").toString());
        // The login, password, host key and certificate callbacks are chosen by class name through
        // factory keys.
        preferences.setDefault("factory.logincallback.class", "ch.cyberduck.ui.cocoa.callback.PromptLoginCallback");
        preferences.setDefault("factory.passwordcallback.class", "ch.cyberduck.ui.cocoa.callback.PromptPasswordCallback");
        preferences.setDefault("factory.hostkeycallback.class", "ch.cyberduck.ui.cocoa.callback.PromptHostKeyCallback");
        preferences.setDefault("factory.certificatetrustcallback.class", "ch.cyberduck.ui.cocoa.callback.PromptCertificateTrustCallback");
        preferences.setDefault("factory.certificateidentitycallback.class", "ch.cyberduck.ui.cocoa.callback.PromptCertificateIdentityCallback");
        // Two files, so a first listing of home has exactly 2 entries.
        folder = Files.createDirectories(temp.resolve("server"));
        Files.write(folder.resolve("a.txt"), "a".getBytes());
        Files.write(folder.resolve("b.txt"), "b".getBytes());
        final Host bookmark = new Host(new LocalProtocol());
        bookmark.setDefaultPath(folder.toString());
        // Home has the server folder's own path, so listing home lists that folder.
        home = new Path(folder.toString(), EnumSet.of(AbstractPath.Type.directory));
        final SingleThreadController controller = new SingleThreadController();
        fs = new SessionFilesystemOperations<>(controller, bookmark, new DefaultFilesystemSessionPool(controller, bookmark, new DisabledConnectCallback()),
                new LongFileidMapper(), new TimestampFilesystemDirectoryGenerations(), new DisabledReloadService());
        // The volume is opened on a mount folder under the temporary directory before any test
        // runs.
        fs.open(home, LocalFactory.get(temp.resolve("mnt").toString()));
    }

    @AfterEach
    public void close() throws Exception {
        fs.close();
    }

    /**
     * Lists the folder as a reader of the volume and waits for the result
     */
    private AttributedList<Path> list() throws Exception {
        // The listing runs asynchronously; await blocks until it is done, and the result is then
        // read back from the cache.
        fs.list(home, new DequeFilesystemListProgressListener(fs.getHost())).await();
        return fs.getCache().get(home);
    }

    @Test
    public void testLookupsFromCache() throws Exception {
        assertEquals(2, this.list().size());
        assertEquals("a.txt", fs.find(home, "a.txt", FilesystemCallbacks.Flags.offline).getName());
        // New on the server: not seen while the listing is valid
        Files.write(folder.resolve("c.txt"), "c".getBytes());
        // While the listing is valid, a file added on the server is missed both with and without
        // the offline flag, and the count stays 2.
        assertThrows(NotfoundException.class, () -> fs.find(home, "c.txt", FilesystemCallbacks.Flags.offline));
        assertThrows(NotfoundException.class, () -> fs.find(home, "c.txt"));
        assertEquals(2, this.list().size());
        // Invalidated folder is listed again with a new generation
        final Long generation = fs.getGenerations().get(home);
        fs.invalidate(home);
        // Invalidation changes the folder's generation, and the next listing sees 3 files.
        assertNotEquals(generation, fs.getGenerations().get(home));
        assertEquals(3, this.list().size());
        // Listing older than the expiry is listed again
        Files.write(folder.resolve("d.txt"), "d".getBytes());
        // The timestamp is set to now minus the expiry minus 1000 ms, so the listing is a second
        // past expiry and the lookup of d.txt lists the folder again.
        fs.getCache().get(home).attributes().setTimestamp(System.currentTimeMillis() - preferences.getLong("fs.find.cache.expiry.ms") - 1000L);
        assertEquals("d.txt", fs.find(home, "d.txt").getName());
        // With the lookup cache off every miss lists the folder
        assertEquals(4, this.list().size());
        // With the lookup cache off, e.txt is found without any invalidation, and the listing then
        // has 5 entries.
        preferences.setProperty("fs.find.cache.enable", false);
        Files.write(folder.resolve("e.txt"), "e".getBytes());
        assertEquals("e.txt", fs.find(home, "e.txt").getName());
    }

    @Test
    public void testStaleListingAfterDelete() throws Exception {
        final FilesystemCache cache = fs.getCache();
        this.list();
        final Path file = fs.find(home, "a.txt", FilesystemCallbacks.Flags.offline);
        // Listing taken by another worker before the delete
        final Session<?> session = fs.getPool().borrow();
        final AttributedList<Path> stale = session.getFeature(ListService.class).list(home, new DisabledListProgressListener());
        fs.getPool().release(session);
        // Dated a second in the past, so it is older than what the delete leaves in the cache.
        stale.attributes().setTimestamp(System.currentTimeMillis() - 1000L);
        fs.delete(file, false);
        assertFalse(Files.exists(folder.resolve("a.txt")));
        assertThrows(NotfoundException.class, () -> fs.find(home, "a.txt", FilesystemCallbacks.Flags.offline));
        // The older listing arriving late does not bring the file back
        cache.put(home, stale);
        assertThrows(NotfoundException.class, () -> fs.find(home, "a.txt", FilesystemCallbacks.Flags.offline));
        // The stale put leaves the folder cached, and b.txt can still be found, so the entry was
        // not emptied.
        assertTrue(cache.isCached(home));
        assertEquals("b.txt", fs.find(home, "b.txt", FilesystemCallbacks.Flags.offline).getName());
    }

    @Test
    public void testNestedCallKeepsLock() throws Exception {
        final FilesystemCache cache = fs.getCache();
        this.list();
        final Path file = fs.find(home, "a.txt", FilesystemCallbacks.Flags.offline);
        // This test object is the holder of the lock.
        cache.lock(this);
        // A nested add, as from swap, does not release the lock of the outer holder
        cache.add(this, file);
        final CompletableFuture<Void> other = CompletableFuture.runAsync(() -> cache.add(this, file));
        // The same add from another thread waits while the lock is held, shown by a 500 ms
        // timeout.
        assertThrows(TimeoutException.class, () -> other.get(500L, TimeUnit.MILLISECONDS));
        cache.unlock(this);
        // Once unlocked, the waiting add finishes within 10 seconds.
        other.get(10L, TimeUnit.SECONDS);
    }
}
