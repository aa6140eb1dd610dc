/*
 * Builds the status bar app's preferences window. It starts from the panels the base preferences
 * controller supplies and adds extra panels, each gated by a boolean preference named
 * "preferences.<item>.enable". loadBundle loads every sub-panel nib before its own. awakeFromNib
 * then assembles the ordered label-to-view map that getPanels returns in place of the base list.
 * The controller also backs a bookmark icon size popup with the "bookmark.menu.icon.size"
 * preference, and Factory keeps one shared controller until it is invalidated.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.ToolbarWindowController;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.ui.cocoa.controller.PreferencesController;

import java.util.Map;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.rococoa.cocoa.foundation.NSInteger;

public class StatusBarPreferencesController extends ch.cyberduck.ui.cocoa.controller.PreferencesController {

    private final Preferences preferences = PreferencesFactory.get();

    /**
     * Each sub-panel controller lives as long as this controller: loadBundle loads its nib, and
     * awakeFromNib takes its root view through getPanel().
     */
    private final LoginItemPreferencesPanelController loginItemPanelController = new LoginItemPreferencesPanelController();
    private final SyncPreferencesPanelController syncPanelController = new SyncPreferencesPanelController();
    private final VersionsPreferencesPanelController versionsPanelController = new VersionsPreferencesPanelController();
    private final NotificationsPreferencesPanelController notificationsPreferencesPanelController = new NotificationsPreferencesPanelController();
    private final SupportPreferencesPanelController supportPreferencesPanelController = new SupportPreferencesPanelController();
    private final SubscriptionPreferencesPanelController subscriptionPreferencesPanelController = new SubscriptionPreferencesPanelController();

    /**
     * Null until awakeFromNib fills it; ListOrderedMap keeps insertion order and allows inserts at
     * an index, which the ordering in awakeFromNib relies on.
     */
    private ListOrderedMap<ToolbarWindowController.Label, NSView> panels;

    /**
     * Toolbar entries added by this controller; name() is passed as the label's first argument and
     * forms the key "preferences.<name>.enable" that switches each entry on.
     */
    public enum SyncPreferencesToolbarItem {
        notifications {
            @Override
            public String label() {
                return LocaleFactory.localizedString("Notifications", "Notifications");
            }

            @Override
            public String image() {
                return "bell.badge";
            }
        },
        loginitem {
            @Override
            public String label() {
                return LocaleFactory.localizedString("Login Item", "Loginitem");
            }
        },
        sync {
            @Override
            public String label() {
                return LocaleFactory.localizedString("Sync", "Disk");
            }
        },
        versions {
            @Override
            public String label() {
                return LocaleFactory.localizedString("Versions", "Info");
            }

            @Override
            public String image() {
                return "doc";
            }
        },
        support {
            @Override
            public String label() {
                return LocaleFactory.localizedString("Help", "Main");
            }

            @Override
            public String image() {
                return "questionmark.circle";
            }
        },
        subscription {
            @Override
            public String label() {
                return LocaleFactory.localizedString("Subscription", "Main");
            }

            @Override
            public String image() {
                return "storefront";
            }
        };

        public abstract String label();

        /**
         * Default for entries that don't override it: loginitem gives "preferences-loginitem.pdf"
         * and sync gives "preferences-sync.pdf", while the others return symbol-style names with
         * no extension.
         */
        public String image() {
            return String.format("preferences-%s.pdf", this.name());
        }
    }

    protected static class SyncPreferencesLabel extends ToolbarWindowController.Label {
        public SyncPreferencesLabel(final SyncPreferencesToolbarItem item) {
            super(item.name(), item.label(), item.image());
        }
    }

    @Override
    public void loadBundle() {
        // Sub-panel nibs load before super.loadBundle so their panel outlets are already set when
        // awakeFromNib reads them through getPanel().
        loginItemPanelController.loadBundle();
        syncPanelController.loadBundle();
        versionsPanelController.loadBundle();
        notificationsPreferencesPanelController.loadBundle();
        supportPreferencesPanelController.loadBundle();
        subscriptionPreferencesPanelController.loadBundle();
        super.loadBundle();
    }

    @Override
    public void awakeFromNib() {
        // Each later insert at index 1 pushes earlier ones right: with base panels [general,
        // connection] and all flags on, the order after sync is [general, sync, versions,
        // notifications, connection].
        panels = ListOrderedMap.listOrderedMap(super.getPanels());

        if(preferences.getBoolean(String.format("preferences.%s.enable", SyncPreferencesToolbarItem.notifications.name()))) {
            // Uses index 0 only when the base supplied no panels.
            panels.put(panels.isEmpty() ? 0 : 1, new SyncPreferencesLabel(SyncPreferencesToolbarItem.notifications), notificationsPreferencesPanelController.getPanel());
        }

        if(preferences.getBoolean(String.format("preferences.%s.enable", SyncPreferencesToolbarItem.versions.name()))) {
            // Always index 1, so at least one panel must already be in the map; ListOrderedMap
            // rejects an index above the current size.
            panels.put(1, new SyncPreferencesLabel(SyncPreferencesToolbarItem.versions), versionsPanelController.getPanel());
        }

        if(preferences.getBoolean(String.format("preferences.%s.enable", SyncPreferencesToolbarItem.sync.name()))) {
            panels.put(panels.isEmpty() ? 0 : 1, new SyncPreferencesLabel(SyncPreferencesToolbarItem.sync), syncPanelController.getPanel());
        }

        if(preferences.getBoolean(String.format("preferences.%s.enable", SyncPreferencesToolbarItem.loginitem.name()))) {
            // Puts the login item directly after the base connection panel, found by looking up an
            // equal, newly built label; with no such panel it is appended at the end.
            if(panels.indexOf(new PreferencesController.PreferencesLabel(PreferencesController.PreferencesToolbarItem.connection)) != -1) {
                panels.put(panels.indexOf(new PreferencesController.PreferencesLabel(PreferencesController.PreferencesToolbarItem.connection)) + 1, new SyncPreferencesLabel(SyncPreferencesToolbarItem.loginitem), loginItemPanelController.getPanel());
            }
            else {
                panels.put(new SyncPreferencesLabel(SyncPreferencesToolbarItem.loginitem), loginItemPanelController.getPanel());
            }
        }

        if(preferences.getBoolean(String.format("preferences.%s.enable", SyncPreferencesToolbarItem.support.name()))) {
            // Support and then subscription are appended, so they close the panel order.
            panels.put(new SyncPreferencesLabel(SyncPreferencesToolbarItem.support), supportPreferencesPanelController.getPanel());
        }

        if(preferences.getBoolean(String.format("preferences.%s.enable", SyncPreferencesToolbarItem.subscription.name()))) {
            panels.put(new SyncPreferencesLabel(SyncPreferencesToolbarItem.subscription), subscriptionPreferencesPanelController.getPanel());
        }

        // Runs last so anything the base setup reads through getPanels() already includes the
        // added panels.
        super.awakeFromNib();
    }

    @Override
    public void display(final boolean key, final String name) {
        // When key is true the whole application is activated, even if another app is frontmost,
        // before the base class shows the window.
        if(key) {
            NSApplication.sharedApplication().activateIgnoringOtherApps(true);
        }
        super.display(key, name);
    }

    @Override
    protected Map<ToolbarWindowController.Label, NSView> getPanels() {
        return panels;
    }

    @Override
    public void setBookmarkSizePopup(NSPopUpButton b) {
        super.setBookmarkSizePopup(b);
        // After the base setup, tags the three items with the sizes "16", "24" and "40" and
        // selects the one matching the stored size; a stored 24 selects index 1.
        b.itemAtIndex(new NSInteger(0L)).setRepresentedObject(String.valueOf(16));
        b.itemAtIndex(new NSInteger(1L)).setRepresentedObject(String.valueOf(24));
        b.itemAtIndex(new NSInteger(2L)).setRepresentedObject(String.valueOf(40));
        b.selectItemAtIndex(b.indexOfItemWithRepresentedObject(String.valueOf(preferences.getInteger("bookmark.menu.icon.size"))));
    }

    public void bookmarkSizePopupClicked(NSPopUpButton b) {
        // Parses the selected item's string back to a number, so choosing the third item stores
        // 40.
        preferences.setProperty("bookmark.menu.icon.size", Integer.parseInt(b.selectedItem().representedObject()));
    }

    private static PreferencesController shared;

    public static class Factory {
        private Factory() {
        }

        public static PreferencesController instance() {
            // Locking on the shared NSApplication object lets only one caller create the
            // controller; invalidate clears shared, so the next call builds a new controller with
            // new sub-panels.
            synchronized(NSApplication.sharedApplication()) {
                if(null == shared) {
                    shared = new StatusBarPreferencesController() {
                        @Override
                        public void invalidate() {
                            super.invalidate();
                            shared = null;
                        }
                    };
                }
                return shared;
            }
        }
    }
}
