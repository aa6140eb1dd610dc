package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.BookmarkNameProvider;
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
        final NSFileProviderDomain domain = Rococoa.cast(host.daemon.domains().get(0), NSFileProviderDomain.class);
        assertEquals(host.bookmark.getUuid(), NSFileProviderDomain.toUuid(domain));
        assertEquals(BookmarkNameProvider.toString(host.bookmark), domain.displayName());
        assertEquals(temporary.resolve("support").resolve("CloudStorage").resolve(domain.displayName()).toString(), fs.getMountpoint().getAbsolute());
        assertNull(host.daemon.disconnected);
        // The extension is connected
        assertNotNull(host.handler());
        fs.unmount();
    }

    @Test
    public void testPauseResume() throws Exception {
        final FileProviderFilesystem fs = host.connect();
        assertTrue(fs.pause(Filesystem.Pause.user).get());
        assertEquals("Sync Paused", host.daemon.disconnected);
        assertEquals(SyncQueue.Status.paused, fs.getOperations().getQueue().getStatus());
        assertTrue(fs.resume(Filesystem.Resume.user).get());
        assertNull(host.daemon.disconnected);
        assertNotEquals(SyncQueue.Status.paused, fs.getOperations().getQueue().getStatus());
        fs.unmount();
    }
}
