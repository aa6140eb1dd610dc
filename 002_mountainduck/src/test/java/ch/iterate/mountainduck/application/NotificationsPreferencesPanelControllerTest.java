/*
 * Tests the notifications panel of the preferences window. The Upload complete row is found in its
 * table and toggled through the table's data source, as a checkbox click would. A completed upload
 * is then reported through the upload close callback to see whether the notification center
 * delivers a notification. reset restores the system properties that the settings step sets.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.ListDataSource;
import ch.cyberduck.binding.application.NSTableColumn;
import ch.cyberduck.binding.application.NSTableView;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.foundation.NSNumber;
import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.nio.LocalProtocol;
import ch.cyberduck.core.notification.NotificationCenter;
import ch.cyberduck.core.notification.NotificationServiceFactory;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.iterate.mountainduck.io.NotificationUploadCloseCallback;

import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rococoa.Rococoa;
import org.rococoa.cocoa.foundation.NSInteger;

import static org.junit.jupiter.api.Assertions.*;

class NotificationsPreferencesPanelControllerTest {

    private final String home = System.getProperty("user.home");

    @AfterEach
    void reset() {
        System.clearProperty("user.defaults");
        System.setProperty("user.home", home);
    }

    /**
     * A person unticks "Upload complete" in the table: a finished upload is no longer announced, until ticked again.
     */
    @Test
    void testToggleUploadNotification(@TempDir final java.nio.file.Path folder) throws Exception {
        PreferencesWindow.settings(folder);
        final NSView panel = PreferencesWindow.select(PreferencesWindow.open(), "notifications");
        final NSTableView table = (NSTableView) panel.subviews().stream().filter(NSTableView.class::isInstance).findFirst().orElseThrow();
        // The table's data source is a native object. Rococoa.resolve returns the Java data source
        // behind it, so its row methods can be called directly.
        final ListDataSource rows = (ListDataSource) Rococoa.resolve(table.dataSource());
        final NSTableColumn checkbox = table.tableColumnWithIdentifier("checkbox");
        final NSTableColumn description = table.tableColumnWithIdentifier("description");
        NSInteger upload = null;
        // Every row's description is compared. If several matched, the last would win. No match
        // leaves upload null and fails the next assertion.
        for(int i = 0; i < rows.numberOfRowsInTableView(table).intValue(); i++) {
            if("Upload complete".equals(rows.tableView_objectValueForTableColumn_row(table, description, new NSInteger(i)).toString())) {
                upload = new NSInteger(i);
            }
        }
        assertNotNull(upload);
        // The row is ticked by default, so unticking it is a real change.
        assertTrue(((NSNumber) rows.tableView_objectValueForTableColumn_row(table, checkbox, upload)).boolValue());

        final Host bookmark = new Host(new LocalProtocol());
        bookmark.setDefaultPath(folder.toString());
        final Path file = new Path(folder.resolve("a.txt").toString(), EnumSet.of(AbstractPath.Type.file));
        final NotificationCenter center = (NotificationCenter) NotificationServiceFactory.get();
        rows.tableView_setObjectValue_forTableColumn_row(table, NSNumber.numberWithBoolean(false), checkbox, upload);
        assertFalse(((NSNumber) rows.tableView_objectValueForTableColumn_row(table, checkbox, upload)).boolValue());
        // A complete transfer status stands for a finished upload. With the row unticked, nothing
        // may be delivered.
        new NotificationUploadCloseCallback(bookmark).closed(file, new TransferStatus().setComplete(), null, null);
        assertTrue(center.getDelivered().isEmpty());
        rows.tableView_setObjectValue_forTableColumn_row(table, NSNumber.numberWithBoolean(true), checkbox, upload);
        new NotificationUploadCloseCallback(bookmark).closed(file, new TransferStatus().setComplete(), null, null);
        // Exactly one delivery in total shows that the unticked upload added none and the ticked
        // one added one.
        assertEquals(1, center.getDelivered().size());
        assertEquals("Upload complete", center.getDelivered().get(0).title);
    }
}
