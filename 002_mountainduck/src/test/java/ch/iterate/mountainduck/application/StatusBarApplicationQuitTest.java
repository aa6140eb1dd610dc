/*
 * Launches the app with two bookmarks and disconnect confirmation switched on, mounts both and
 * chooses Quit Volumes from the status menu. It then checks that the application terminated, that
 * no NSAlert was shown after the quit began, that both mount points and all registry entries are
 * gone, and that exactly two unmount notifications were delivered.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.notification.NotificationCenter;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ch.iterate.mountainduck.application.LaunchedApplication.mounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Quit from the menu with volumes mounted and none busy: every volume is unmounted, then the application terminates
 * (the host would end the process then, which the test leaves running).
 */
class StatusBarApplicationQuitTest {

    @TempDir
    static Path folder;

    private static LaunchedApplication app;
    private static Host romeo;
    private static Host sierra;

    @BeforeAll
    static void launch() throws Exception {
        romeo = LaunchedApplication.bookmark("Romeo", folder.resolve("romeo"));
        sierra = LaunchedApplication.bookmark("Sierra", folder.resolve("sierra"));
        // Confirmation is switched on, so the later check for no alert covers quitting with no
        // volume busy.
        app = LaunchedApplication.launch(folder, Arrays.asList(romeo, sierra), "browser.disconnect.confirm=true");
    }

    @AfterAll
    static void close() {
        app.close();
    }

    @Test
    void testQuitUnmountsAll() throws Exception {
        app.controller().connect(romeo);
        app.controller().connect(sierra);
        final Local first = mounted(romeo).getMountpoint();
        final Local second = mounted(sierra).getMountpoint();
        // Marks where the quit begins in the shown list; only controllers shown after this index
        // are checked for alerts.
        final int shown = app.shown.size();
        assertTrue(app.open().itemWithTitle("Quit Volumes").performAction());
        // The termination check comes first; after it, the state must already show both volumes
        // gone.
        LaunchedApplication.assertTrue(() -> NSApplication.sharedApplication().isTerminated());
        // Nothing to confirm, both volumes gone before the application ended
        assertTrue(app.shown.subList(shown, app.shown.size()).stream().noneMatch(NSAlert.class::isInstance));
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(FilesystemMountRegistry.get().values().isEmpty());
        // Two, one per volume; the title filter leaves out the earlier mount notifications in the
        // same list.
        assertEquals(2, ((NotificationCenter) NotificationServiceFactory.get()).getDelivered().stream()
                .filter(n -> "Filesystem unmounted".equals(n.title)).count());
    }
}
