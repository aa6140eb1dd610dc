/*
 * Checks that the bundled filesystem defaults name the tape sync queue class for the queue
 * factory, and that the branding defaults are not empty.
 */
package ch.iterate.mountainduck.preferences;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

public class FilesystemDefaultsTest {

    @Test
    public void testLoadDefaultsAndBranding() {
        assertEquals("ch.iterate.mountainduck.sync.queue.tape.TapeSyncQueue",
                FilesystemDefaults.get().getProperty("factory.sync.queue.class"));
        assertFalse(FilesystemDefaults.getBranding().isEmpty());
    }
}
