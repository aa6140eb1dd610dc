/*
 * Tests how File Provider volumes mount, disconnect and pause against the daemon set up by
 * FileProviderHost. Mounting registers one domain per bookmark, named after the bookmark, with its
 * mountpoint under support/CloudStorage. Quitting one of two domains must be quick and must leave
 * the other one answering. Pausing sets a disconnected label in the daemon and pauses the sync
 * queue, and resuming clears both.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rococoa.Rococoa;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class FileProviderFilesystemTest {

    @TempDir
    Path temporary;

    private FileProviderHost host;

    @BeforeEach
    public void setup() throws Exception {
        host = new FileProviderHost(temporary);
    }

    @Test
    public void testMount() throws Exception {
        final FileProviderFilesystem fs = host.connect();
        // The domain is registered and shown in Finder with the bookmark name
        assertEquals(1, host.daemon.domains().size());
        // Entries of the daemon's domain list are cast to NSFileProviderDomain. toUuid reads back
        // the bookmark UUID the domain was registered with.
        final NSFileProviderDomain domain = Rococoa.cast(host.daemon.domains().get(0), NSFileProviderDomain.class);
        assertEquals(host.bookmark.getUuid(), NSFileProviderDomain.toUuid(domain));
        assertEquals(BookmarkNameProvider.toString(host.bookmark), domain.displayName());
        // The mountpoint is support/CloudStorage/<display name> under the temporary folder.
        assertEquals(temporary.resolve("support").resolve("CloudStorage").resolve(domain.displayName()).toString(), fs.getMountpoint().getAbsolute());
        // No entry in disconnected means the domain is shown as connected.
        assertNull(host.daemon.disconnected.get(host.bookmark.getUuid()));
        // The extension is connected
        assertNotNull(host.handler());
        fs.unmount();
    }

    @Test
    public void testDisconnectOneOfTwo() throws Exception {
        final FileProviderFilesystem fs = host.connect();
        // A second bookmark on the same server folder. The integrated Sync setting makes it a
        // second File Provider domain.
        final Host other = new Host(new LocalProtocol());
        other.setDefaultPath(host.server.toString());
        other.getCustom().put("Sync", "integrated");
        final FileProviderFilesystem second = host.connect(other);
        // Disconnect as FilesystemUnmountWorker does: the extension of the first domain quits at once
        final long start = System.currentTimeMillis();
        // pause returns a future, and get blocks until the pause has completed.
        fs.pause(Filesystem.Pause.quit).get();
        // Elapsed time must stay below fileprovider.timeout.ms, showing the quit did not wait for
        // that timeout.
        assertTrue(System.currentTimeMillis() - start < PreferencesFactory.get().getLong("fileprovider.timeout.ms"));
        fs.unmount();
        // Only the first domain gets the Disconnected label; the other stays unlabelled.
        assertEquals("Disconnected", host.daemon.disconnected.get(host.bookmark.getUuid()));
        assertNull(host.daemon.disconnected.get(other.getUuid()));
        // The connection of the other domain answers
        final FileProviderHost.Items items = new FileProviderHost.Items();
        // The handler of the other domain is resolved by that bookmark's UUID.
        host.handler(other).enumerateItemsFor_request_context_page("NSFileProviderRootContainerItemIdentifier", null, items, null);
        assertNull(items.await().error);
        second.unmount();
    }

    @Test
    public void testPauseResume() throws Exception {
        final FileProviderFilesystem fs = host.connect();
        // A user pause reports true, labels the domain Sync Paused and pauses the sync queue.
        assertTrue(fs.pause(Filesystem.Pause.user).get());
        assertEquals("Sync Paused", host.daemon.disconnected.get(host.bookmark.getUuid()));
        assertEquals(SyncQueue.Status.paused, fs.getOperations().getQueue().getStatus());
        assertTrue(fs.resume(Filesystem.Resume.user).get());
        assertNull(host.daemon.disconnected.get(host.bookmark.getUuid()));
        // Any queue status other than paused is accepted after resuming.
        assertNotEquals(SyncQueue.Status.paused, fs.getOperations().getQueue().getStatus());
        fs.unmount();
    }
}
