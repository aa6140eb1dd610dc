/*
 * Checks that cleanup of a File Provider bookmark obeys its prompt. A prompt that returns false
 * leaves everything in place. The disabled prompt removes the domain from the daemon and deletes
 * the metadata file.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class FileProviderCleanupServiceTest {

    @TempDir
    Path temporary;

    private FileProviderHost host;

    @BeforeEach
    public void setup() throws Exception {
        host = new FileProviderHost(temporary);
    }

    @Test
    public void testCleanup() throws Exception {
        // Connects and then unmounts at once, so the domain and its metadata remain registered
        // while nothing is mounted.
        host.connect().unmount();
        final FileProviderCleanupService service = new FileProviderCleanupService();
        assertTrue(service.exists(host.bookmark));
        assertTrue(FileProviderMetadataStorage.file(host.bookmark).exists());
        // Declined
        service.cleanup(host.bookmark, () -> false);
        assertTrue(service.exists(host.bookmark));
        // With the disabled prompt, cleanup goes ahead without asking.
        service.cleanup(host.bookmark, LocalCacheCleanupService.Prompt.disabled);
        assertFalse(service.exists(host.bookmark));
        assertTrue(host.daemon.domains().isEmpty());
        assertFalse(FileProviderMetadataStorage.file(host.bookmark).exists());
    }
}
