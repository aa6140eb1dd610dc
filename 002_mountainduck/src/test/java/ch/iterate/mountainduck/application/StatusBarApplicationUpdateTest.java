/*
 * Writes a one-item update feed offering version 9.9 and launches the app pointed at it with one
 * bookmark in selective mode. It mounts that bookmark and clicks Check for Update…, then expects
 * an update row in the menu and a notification whose identifier is the download URL. It reads the
 * private updater field by reflection to call install, then waits for the sync status row to show
 * paused.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.notification.NotificationCenter;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.sparkle.SparklePeriodicUpdateChecker;
import ch.iterate.mountainduck.fs.ConnectMode;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rococoa.cocoa.foundation.NSInteger;

import static ch.iterate.mountainduck.application.LaunchedApplication.mounted;
import static org.junit.jupiter.api.Assertions.*;

/**
 * "Check for Update…" finds a newer version in the update feed; installing it pauses sync of the mounted volumes
 * before the application quits for the installer.
 */
class StatusBarApplicationUpdateTest {

    @TempDir
    static Path folder;

    @Test
    void testCheckForUpdateAndInstall() throws Exception {
        // The item title 9.9 and its enclosure URL are what the menu row and the notification
        // identifier are checked against below.
        final Path feed = Files.writeString(folder.resolve("appcast.xml"), "<rss><channel><item><title>9.9</title>" +
                "<enclosure url=\"https://volumes.example.com/Volumes-9.9.zip\" sparkle:version=\"9.9\"/></item></channel></rss>");
        final Host lima = LaunchedApplication.bookmark("Lima", folder.resolve("lima"));
        // Selective mode gives the bookmark a sync status row that can read Sync Paused.
        ConnectMode.set(lima, ConnectMode.selective);
        final LaunchedApplication app = LaunchedApplication.launch(folder, Collections.singletonList(lima),
                "update.feed.url=" + feed.toUri());
        try {
            app.controller().connect(lima);
            // The volume must be mounted first, or there is no sync to pause at install.
            mounted(lima);
            assertTrue(app.open().itemWithTitle("Check for Update…").performAction());
            assertNotNull(app.open().itemWithTitle("Update 9.9 Available…"));
            assertTrue(((NotificationCenter) NotificationServiceFactory.get()).getDelivered().stream().anyMatch(
                    n -> "https://volumes.example.com/Volumes-9.9.zip".equals(n.identifier) && "Version 9.9 is available".equals(n.title)));
            // The person chooses to install it
            final Field updater = StatusBarApplication.class.getDeclaredField("updater");
            // setAccessible is needed because the updater field is private in
            // StatusBarApplication.
            updater.setAccessible(true);
            ((SparklePeriodicUpdateChecker) updater.get(app.delegate)).install();
            // The status row is read from a freshly opened menu each time the condition is
            // checked.
            LaunchedApplication.assertTrue(() -> app.open().itemAtIndex(new NSInteger(0)).attributedTitle().string().startsWith("Sync Paused"));
        }
        finally {
            // The app is launched inside this test, so it is closed in finally even when an
            // assertion fails.
            app.close();
        }
    }
}
