package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

    @AfterEach
    public void close() {
        host.close();
    }

    @Test
    public void testMount() throws Exception {
        final FileProviderFilesystem fs = host.connect();
        // The domain is registered and shown in Finder with the bookmark name
        assertEquals(1, host.domains.size());
        final NSFileProviderDomain domain = host.domains.get(0);
        assertEquals(host.bookmark.getUuid(), NSFileProviderDomain.toUuid(domain));
        assertEquals(BookmarkNameProvider.toString(host.bookmark), domain.displayName());
        assertEquals(host.storage.resolve(domain.displayName()).toString(), fs.getMountpoint().getAbsolute());
        assertNull(host.disconnected);
        // The extension is connected
        assertNotNull(host.handler());
        fs.unmount();
    }

    @Test
    public void testPauseResume() throws Exception {
        final FileProviderFilesystem fs = host.connect();
        assertTrue(fs.pause(Filesystem.Pause.user).get());
        assertEquals("Sync Paused", host.disconnected);
        assertEquals(SyncQueue.Status.paused, fs.getOperations().getQueue().getStatus());
        assertTrue(fs.resume(Filesystem.Resume.user).get());
        assertNull(host.disconnected);
        assertNotEquals(SyncQueue.Status.paused, fs.getOperations().getQueue().getStatus());
        fs.unmount();
    }
}
