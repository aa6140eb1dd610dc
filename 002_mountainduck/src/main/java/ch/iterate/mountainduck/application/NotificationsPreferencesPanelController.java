/*
 * Shows a two-column table that turns individual notifications on and off, and a button that opens
 * the system notification settings. The rows are built when the interface loader passes the table
 * to setNotificationsTable. Each row pairs a localized label with a boolean preference key. The
 * data source reads and writes those preferences directly by row index, so nothing else holds
 * checkbox state. The table delegate turns off keyboard, click and selection behaviour, so only
 * the checkbox column reacts. Which rows exist depends on whether the selective sync mode is
 * enabled.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.AbstractTableDelegate;
import ch.cyberduck.binding.BundleController;
import ch.cyberduck.binding.ListDataSource;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSTableColumn;
import ch.cyberduck.binding.application.NSTableView;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.application.NSWorkspace;
import ch.cyberduck.binding.foundation.NSAppleScript;
import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.binding.foundation.NSNumber;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSString;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.Factory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;

import java.util.ArrayList;
import java.util.List;

import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.Rococoa;
import org.rococoa.cocoa.foundation.NSInteger;

/**
 * Preferences panel to toggle individual notifications
 */
public class NotificationsPreferencesPanelController extends BundleController {

    private final Preferences preferences
            = PreferencesFactory.get();

    @Override
    protected String getBundleName() {
        return "Notifications";
    }

    private NSButton notificationsButton;
    private NSView panelNotifications;
    private NSTableView notificationsTable;
    private ListDataSource notificationsTableModel;
    /**
     * Held in a field, like the data source, so the Java object stays referenced while the table
     * uses it only by native id.
     */
    private AbstractTableDelegate<String, NotificationsColumn> notificationsTableDelegate;

    /**
     * The constant names must equal the column identifiers in the table, because both data source
     * methods compare tableColumn.identifier() against name().
     */
    private enum NotificationsColumn {
        checkbox, description
    }

    /**
     * The order of entries is the table's row order, so row n shows notifications.get(n).
     */
    private final List<Notification> notifications = new ArrayList<Notification>();

    /**
     * Pairs a localized label with the preference key that stores whether that notification is
     * enabled.
     */
    private static final class Notification {
        private final String label;
        private final String property;

        public Notification(final String label, final String property) {
            this.label = label;
            this.property = property;
        }

        public String getLabel() {
            return label;
        }

        public String getProperty() {
            return property;
        }
    }

    public void setNotificationsTable(final NSTableView table) {
        this.notificationsTable = table;
        this.notificationsTable.setAllowsMultipleSelection(false);
        this.notificationsTable.setColumnAutoresizingStyle(NSTableView.NSTableViewUniformColumnAutoresizingStyle);

        notifications.add(new Notification(LocaleFactory.localizedString("Filesystem mounted", "Disk"), "connection.mount.notification.enable"));
        notifications.add(new Notification(LocaleFactory.localizedString("Filesystem unmounted", "Disk"), "connection.unmount.notification.enable"));

        // Pause and resume rows appear only when "selective" is in the list of enabled sync modes.
        // Without it the table has 8 rows; with it, 12.
        if(preferences.getList("fs.sync.mode.enabled").contains(ConnectMode.selective.name())) {
            notifications.add(new Notification(LocaleFactory.localizedString("Pause Sync", "Disk"), "fs.sync.queue.reachability.notification.pause.enable"));
            notifications.add(new Notification(LocaleFactory.localizedString("Resume Sync", "Disk"), "fs.sync.queue.reachability.notification.resume.enable"));
        }

        notifications.add(new Notification(LocaleFactory.localizedString("File Added", "Disk"), "fs.sync.notification.placeholder"));
        notifications.add(new Notification(LocaleFactory.localizedString("File Deleted", "Disk"), "fs.sync.notification.delete"));
        notifications.add(new Notification(LocaleFactory.localizedString("File Updated", "Disk"), "fs.sync.notification.metadata"));
        notifications.add(new Notification(LocaleFactory.localizedString("File Uncached", "Disk"), "fs.sync.notification.purge"));
        notifications.add(new Notification(LocaleFactory.localizedString("Download complete", "Status"), "fs.sync.notification.download"));
        notifications.add(new Notification(LocaleFactory.localizedString("Upload complete", "Status"), "fs.sync.notification.upload"));

        // The error and conflict rows use the same condition, so they appear together with the
        // pause and resume rows.
        if(preferences.getList("fs.sync.mode.enabled").contains(ConnectMode.selective.name())) {
            notifications.add(new Notification(LocaleFactory.localizedString("Sync Error", "Disk"), "fs.sync.notification.error"));
            notifications.add(new Notification(LocaleFactory.localizedString("Sync Conflict", "Disk"), "fs.sync.notification.conflict"));
        }

        this.notificationsTable.setDataSource((this.notificationsTableModel = new ListDataSource() {
            @Override
            public NSInteger numberOfRowsInTableView(NSTableView view) {
                // The row count is the list size at the moment the table asks.
                return new NSInteger(notifications.size());
            }

            @Override
            public NSObject tableView_objectValueForTableColumn_row(final NSTableView view, final NSTableColumn tableColumn, final NSInteger row) {
                // Rows past the end of the list and unknown column identifiers both yield null,
                // which leaves the cell empty.
                if(row.intValue() < notifications.size()) {
                    final String identifier = tableColumn.identifier();
                    final Notification n = notifications.get(row.intValue());
                    if(identifier.equals(NotificationsColumn.checkbox.name())) {
                        // The preference is read again on every request, so the checkbox always
                        // shows the stored value.
                        return NSNumber.numberWithBoolean(preferences.getBoolean(n.getProperty()));
                    }
                    if(identifier.equals(NotificationsColumn.description.name())) {
                        return NSString.stringWithString(n.getLabel());
                    }
                }
                return null;
            }

            @Override
            public void tableView_setObjectValue_forTableColumn_row(final NSTableView view, final NSObject value,
                                                                    final NSTableColumn tableColumn, final NSInteger row) {
                // Only edits in the checkbox column are stored; edits in the description column
                // are ignored.
                if(row.intValue() < notifications.size()) {
                    final String identifier = tableColumn.identifier();
                    final Notification n = notifications.get(row.intValue());
                    if(identifier.equals(NotificationsColumn.checkbox.name())) {
                        // The checkbox value comes in as a generic object and is cast to a number
                        // so its boolean can be written under the row's key.
                        final NSNumber v = Rococoa.cast(value, NSNumber.class);
                        preferences.setProperty(n.getProperty(), v.boolValue());
                    }
                }
            }
        }).id());
        this.notificationsTable.setDelegate((this.notificationsTableDelegate = new AbstractTableDelegate<String,
                NotificationsColumn>(this.notificationsTable.tableColumnWithIdentifier(NotificationsColumn.checkbox.name())) {
            // The empty overrides below keep the table from reacting to keys, header clicks,
            // double clicks and selection changes.
            @Override
            public void enterKeyPressed(ID sender) {
            }

            @Override
            public void deleteKeyPressed(ID sender) {
            }

            @Override
            protected boolean isTypeSelectSupported() {
                return false;
            }

            @Override
            public String tooltip(String c, NotificationsColumn column) {
                // Returns the given string unchanged as the tooltip.
                return c;
            }

            @Override
            public void tableColumnClicked(NSTableView view, NSTableColumn tableColumn) {

            }

            @Override
            public void tableRowDoubleClicked(ID sender) {

            }

            @Override
            public void selectionDidChange(NSNotification notification) {

            }
        }).id());
        // Sized after the data source is attached, so the columns fit the rows just added.
        this.notificationsTable.sizeToFit();
    }

    public void notificationsCheckboxButtonClicked(final NSButton sender) {

    }

    public void setPanelNotifications(NSView panelNotifications) {
        this.panelNotifications = panelNotifications;
    }

    public void setNotificationsButton(NSButton b) {
        this.notificationsButton = b;
        // Clicks go to this controller's native object and reach notificationsButtonClicked
        // through the selector below.
        this.notificationsButton.setTarget(this.id());
        this.notificationsButton.setAction(Foundation.selector("notificationsButtonClicked:"));
    }

    public void notificationsButtonClicked(final NSButton sender) {
        // Older macOS versions only support revealing the pane through AppleScript
        if(Factory.Platform.osversion.matches("(10|11|12)\\..*")) {
            final String script = "tell application \"System Preferences\"\n" +
                    "activate\n" +
                    "reveal pane \"com.apple.preference.notifications\"\n" +
                    "end tell";
            // The script runs with a null error argument and its result is discarded, so a failure
            // is not passed back to the user.
            NSAppleScript.createWithSource(script).executeAndReturnError(null);
        }
        else {
            // The workspace opens the notifications settings page through the system preferences
            // URL scheme.
            NSWorkspace.sharedWorkspace().openURL(NSURL.URLWithString("x-apple.systempreferences:com.apple.Notifications-Settings.extension"));
        }
    }

    /**
     * Returns the view given to setPanelNotifications, or null if it has not been set.
     */
    public NSView getPanel() {
        return panelNotifications;
    }
}
