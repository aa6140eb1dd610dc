/*
 * Binds the controls of the sync preferences panel to preference keys, reading and writing one
 * shared Preferences instance. Each setter keeps the control, fills it from the current preference
 * value, and registers this controller as target with a selector naming the matching handler,
 * which writes the control's new state back. Changing the connect mode also walks every bookmark
 * and can start a background unpair action that trashes that bookmark's cache from its previous
 * mode. The cache and mount directory pickers are checked against each other, so neither can be
 * set to the other directory or to a folder inside it. Choosing a directory's default deletes its
 * stored keys.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.BundleController;
import ch.cyberduck.binding.Proxy;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.binding.application.NSOpenPanel;
import ch.cyberduck.binding.application.NSPathControl;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.formatter.BinarySizeFormatter;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.sparkle.Sandbox;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.UnpairBackgroundAction;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupService;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.Foundation;
import org.rococoa.cocoa.foundation.NSInteger;

/**
 * A control's handler selector is only assigned in that control's setter, so no handler can fire
 * before its setter has run and filled the matching field.
 */
public class SyncPreferencesPanelController extends BundleController {
    private static final Logger log = LogManager.getLogger(SyncPreferencesPanelController.class);

    /**
     * Taken once at construction and shared by every setter and handler, so all reads and writes
     * go through the same preference store.
     */
    private final Preferences preferences
            = PreferencesFactory.get();

    private NSView panelSync;

    private NSPopUpButton syncPopup;

    /**
     * Lists only the modes whose name appears in "fs.sync.mode.enabled", in enum order. The title
     * is the mode's display string, and the represented object is the enum name, which
     * syncPopupClicked turns back into a mode with ConnectMode.valueOf.
     */
    public void setSyncPopup(NSPopUpButton syncPopup) {
        this.syncPopup = syncPopup;
        this.syncPopup.removeAllItems();
        for(ConnectMode mode : ConnectMode.values()) {
            if(preferences.getList("fs.sync.mode.enabled").contains(mode.name())) {
                this.syncPopup.addItemWithTitle(mode.toString());
                this.syncPopup.lastItem().setToolTip(mode.tooltip());
                this.syncPopup.lastItem().setRepresentedObject(mode.name());
            }
        }
        // With zero or one enabled mode there is nothing to switch to, so the popup is disabled;
        // with two or more it is enabled.
        this.syncPopup.setEnabled(preferences.getList("fs.sync.mode.enabled").size() > 1);
        this.syncPopup.setTarget(this.id());
        this.syncPopup.setAction(Foundation.selector("syncPopupClicked:"));
        // Selects the item whose represented object equals the stored "fs.sync.mode". If no item
        // matches, AppKit returns -1 and selecting -1 leaves no item selected.
        this.syncPopup.selectItemAtIndex(this.syncPopup.indexOfItemWithRepresentedObject(preferences.getProperty("fs.sync.mode")));
    }

    /**
     * Asks about the old cache for each bookmark before storing the new mode. Bookmarks already in
     * the selected mode are skipped. The others each get their own alert, passed into an
     * UnpairBackgroundAction that shows it through the Prompt callback.
     */
    public void syncPopupClicked(final NSPopUpButton sender) {
        final ConnectMode selected = ConnectMode.valueOf(sender.selectedItem().representedObject());
        final BookmarkCollection bookmarks = BookmarkCollection.defaultCollection();
        for(Host bookmark : bookmarks) {
            // For example, if the user picks mode A and a bookmark already resolves to A, there is
            // no previous-mode cache to trash and no alert is built.
            ConnectMode current = ConnectMode.get(bookmark);
            if(current.equals(selected)) {
                continue;
            }
            final NSAlert alert = NSAlert.alert(LocaleFactory.localizedString("Trash Cache", "Disk"),
                                MessageFormat.format(LocaleFactory.localizedString("Trash cached files of previous {0} connect mode for {1}", "Disk"),
                                        current.toString(), BookmarkNameProvider.toString(bookmark)),
                    LocaleFactory.localizedString("Trash", "Transfer"), // Default
                    LocaleFactory.localizedString("Cancel", "Alert"), // Alternate
                    null
            );
            // The suppression checkbox lets the user stop the remaining prompts.
            alert.setShowsSuppressionButton(true);
            alert.suppressionButton().setTitle(LocaleFactory.localizedString("Don't ask again", "Configuration"));
            background(new UnpairBackgroundAction(bookmark, new LocalCacheCleanupService.Prompt() {
                @Override
                public boolean confirm() {
                    // Only a result of 1 confirms the trash; any other result declines, and the
                    // cleanup service is told not to delete.
                    switch(SyncPreferencesPanelController.this.alert(alert)) {
                        case 1:
                            return true;
                    }
                    return false;
                }
            }));
            // Once the suppression box is on, the loop ends, so the remaining bookmarks get
            // neither an alert nor an unpair action.
            if(alert.suppressionButton().state() == NSCell.NSOnState) {
                // Do not ask again
                break;
            }
        }
        // Stored after the loop, whatever was answered or skipped, so the new mode applies even if
        // every prompt was declined.
        preferences.setProperty("fs.sync.mode", selected.name());
    }

    private NSButton syncIndexCheckbox;

    /**
     * Checkbox state mirrors the boolean "fs.sync.indexer.enable"; the handler below writes it
     * back as true or false.
     */
    public void setSyncIndexCheckbox(NSButton syncIndexCheckbox) {
        this.syncIndexCheckbox = syncIndexCheckbox;
        this.syncIndexCheckbox.setTarget(this.id());
        this.syncIndexCheckbox.setAction(Foundation.selector("syncIndexCheckboxClicked:"));
        this.syncIndexCheckbox.setState(preferences.getBoolean("fs.sync.indexer.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void syncIndexCheckboxClicked(NSButton sender) {
        preferences.setProperty("fs.sync.indexer.enable", sender.state() == NSCell.NSOnState);
    }

    private NSPathControl syncCachePathControl;
    /**
     * Held in a field so the Java object backing the delegate stays reachable for as long as this
     * controller.
     */
    private SyncCachePathControlDelegate syncCachePathControlDelegate;

    /**
     * Shows the currently stored cache directory and hooks up the click handler and the open-panel
     * and menu delegate.
     */
    public void setSyncCachePathControl(NSPathControl syncCachePathControl) {
        this.syncCachePathControl = syncCachePathControl;
        this.syncCachePathControl.setURL(NSURL.fileURLWithPath(preferences.getProperty("fs.sync.cache.directory")));
        this.syncCachePathControl.setTarget(this.id());
        this.syncCachePathControl.setAction(Foundation.selector("syncCachePathControlClicked:"));
        this.syncCachePathControlDelegate = new SyncCachePathControlDelegate();
        this.syncCachePathControl.setDelegate(syncCachePathControlDelegate.id());
    }

    /**
     * Validates the chosen cache directory. If it is not writable, the control is reset to the
     * default and no preference changes. If it equals the default path, both stored keys are
     * deleted so the default applies again. Otherwise the path is rejected when it is the mount
     * directory or lies inside it; for example, with the mount directory at ~/Duck, choosing
     * ~/Duck/cache is only logged, and the control is not reset. A path that passes is stored with
     * its bookmark.
     */
    public void syncCachePathControlClicked(NSPathControl sender) {
        final Local selected = LocalFactory.get(sender.URL().path());
        if(selected.attributes().getPermission().isWritable()) {
            if(!selected.getAbsolute().equals(preferences.getDefault("fs.sync.cache.directory"))) {
                final Local mount = LocalFactory.get(preferences.getProperty("mount.directory"));
                if(selected.equals(mount) || selected.isChild(mount)) {
                    log.warn("Disallow setting {}", selected);
                }
                else {
                    preferences.setProperty("fs.sync.cache.directory", selected.getAbsolute());
                    // Saved together with the path so that both keys always describe the same
                    // directory.
                    preferences.setProperty("fs.sync.cache.directory.bookmark", selected.getBookmark());
                }
            }
            else {
                preferences.deleteProperty("fs.sync.cache.directory");
                preferences.deleteProperty("fs.sync.cache.directory.bookmark");
            }
        }
        else {
            // Reset
            this.syncCachePathControl.setURL(NSURL.fileURLWithPath(preferences.getDefault("fs.sync.cache.directory")));
        }
    }

    /**
     * Sets up the panel to pick a single directory, allowing new folders and hidden files,
     * starting at the default cache directory.
     */
    private final class SyncCachePathControlDelegate extends Proxy implements NSPathControl.Delegate {
        @Override
        public void pathControl_willDisplayOpenPanel(final NSPathControl control, final NSOpenPanel panel) {
            panel.setAllowsMultipleSelection(false);
            panel.setCanChooseDirectories(true);
            panel.setCanCreateDirectories(true);
            panel.setCanChooseFiles(false);
            panel.setShowsHiddenFiles(true);
            panel.setDirectoryURL(NSURL.fileURLWithPath(preferences.getDefault("fs.sync.cache.directory")));
            panel.setPrompt(LocaleFactory.localizedString("Choose"));
        }

        @Override
        public void pathControl_willPopUpMenu(NSPathControl pathControl, NSMenu menu) {
            // Starts at 1 so the menu item at index 0 stays enabled while every later item is
            // disabled.
            for(int i = 1; i < menu.numberOfItems().intValue(); i++) {
                final NSMenuItem item = menu.itemAtIndex(new NSInteger(i));
                item.setEnabled(false);
            }
        }
    }

    private NSButton enableCacheCheckbox;

    public void setEnableCacheCheckbox(NSButton enableCacheCheckbox) {
        this.enableCacheCheckbox = enableCacheCheckbox;
        this.enableCacheCheckbox.setTarget(this.id());
        this.enableCacheCheckbox.setAction(Foundation.selector("enableCacheCheckboxClicked:"));
        this.enableCacheCheckbox.setState(preferences.getBoolean("fs.buffer.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void enableCacheCheckboxClicked(NSButton sender) {
        preferences.setProperty("fs.buffer.enable", sender.state() == NSCell.NSOnState);
    }

    private NSButton lockingButton;

    public void setLockingButton(NSButton lockingButton) {
        this.lockingButton = lockingButton;
        this.lockingButton.setTarget(this.id());
        this.lockingButton.setAction(Foundation.selector("lockingButtonClicked:"));
        this.lockingButton.setState(preferences.getBoolean("fs.lock.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void lockingButtonClicked(NSButton sender) {
        preferences.setProperty("fs.lock.enable", sender.state() == NSCell.NSOnState);
    }

    private NSPathControl mountLocationPathControl;
    private MountLocationPathControlDelegate mountLocationPathControlDelegate;

    /**
     * Not editable when running sandboxed; otherwise shows the stored mount directory with the
     * same handler and delegate setup as the cache control.
     */
    public void setMountLocationPathControl(NSPathControl mountLocationPathControl) {
        this.mountLocationPathControl = mountLocationPathControl;
        this.mountLocationPathControl.setEnabled(!Sandbox.get().isSandboxed());
        this.mountLocationPathControl.setURL(NSURL.fileURLWithPath(preferences.getProperty("mount.directory")));
        this.mountLocationPathControl.setTarget(this.id());
        this.mountLocationPathControl.setAction(Foundation.selector("mountLocationPathControlClicked:"));
        this.mountLocationPathControlDelegate = new MountLocationPathControlDelegate();
        this.mountLocationPathControl.setDelegate(mountLocationPathControlDelegate.id());
    }

    /**
     * Mirrors syncCachePathControlClicked with the roles swapped. The mount directory is rejected
     * when it equals the cache directory or lies inside it; it is reset to the default when not
     * writable, and its keys are cleared when the default is chosen.
     */
    public void mountLocationPathControlClicked(NSPathControl sender) {
        final Local selected = LocalFactory.get(sender.URL().path());
        if(selected.attributes().getPermission().isWritable()) {
            if(!selected.getAbsolute().equals(preferences.getDefault("mount.directory"))) {
                final Local cache = LocalFactory.get(preferences.getProperty("fs.sync.cache.directory"));
                if(selected.equals(cache) || selected.isChild(cache)) {
                    log.warn("Disallow setting {}", selected);
                }
                else {
                    preferences.setProperty("mount.directory", selected.getAbsolute());
                    preferences.setProperty("mount.directory.bookmark", selected.getBookmark());
                }
            }
            else {
                preferences.deleteProperty("mount.directory");
                preferences.deleteProperty("mount.directory.bookmark");
            }
        }
        else {
            // Reset
            this.mountLocationPathControl.setURL(NSURL.fileURLWithPath(preferences.getDefault("mount.directory")));
        }
    }

    /**
     * Same open-panel and menu rules as the cache delegate, but the panel starts at the default
     * mount directory.
     */
    private final class MountLocationPathControlDelegate extends Proxy implements NSPathControl.Delegate {
        @Override
        public void pathControl_willDisplayOpenPanel(final NSPathControl control, final NSOpenPanel panel) {
            panel.setAllowsMultipleSelection(false);
            panel.setCanChooseDirectories(true);
            panel.setCanCreateDirectories(true);
            panel.setCanChooseFiles(false);
            panel.setShowsHiddenFiles(true);
            panel.setDirectoryURL(NSURL.fileURLWithPath(preferences.getDefault("mount.directory")));
            panel.setPrompt(LocaleFactory.localizedString("Choose"));
        }

        @Override
        public void pathControl_willPopUpMenu(NSPathControl pathControl, NSMenu menu) {
            for(int i = 1; i < menu.numberOfItems().intValue(); i++) {
                final NSMenuItem item = menu.itemAtIndex(new NSInteger(i));
                item.setEnabled(false);
            }
        }
    }

    private NSButton cachePurgeSizeCheckbox;

    /**
     * Checkbox state mirrors "fs.sync.cache.indexer.strategy.size.enable".
     */
    public void setCachePurgeSizeCheckbox(NSButton cachePurgeSizeCheckbox) {
        this.cachePurgeSizeCheckbox = cachePurgeSizeCheckbox;
        this.cachePurgeSizeCheckbox.setTarget(this.id());
        this.cachePurgeSizeCheckbox.setAction(Foundation.selector("cachePurgeSizeCheckboxClicked:"));
        this.cachePurgeSizeCheckbox.setState(preferences.getBoolean("fs.sync.cache.indexer.strategy.size.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void cachePurgeSizeCheckboxClicked(NSButton sender) {
        preferences.setProperty("fs.sync.cache.indexer.strategy.size.enable", sender.state() == NSCell.NSOnState);
    }

    private NSPopUpButton cachePurgeSizePopup;

    /**
     * Each option is a byte count given as a string. It is parsed with Long.parseLong only to
     * build a readable title, so a non-numeric option throws and stops the setup. The raw string
     * is kept as the represented object, so the stored limit is exactly the option text.
     */
    public void setCachePurgeSizePopup(NSPopUpButton cachePurgeSizePopup) {
        this.cachePurgeSizePopup = cachePurgeSizePopup;
        this.cachePurgeSizePopup.removeAllItems();
        for(String option : preferences.getList("fs.sync.cache.indexer.strategy.size.limit.options")) {
            this.cachePurgeSizePopup.addItemWithTitle(new BinarySizeFormatter().format(Long.parseLong(option)));
            this.cachePurgeSizePopup.lastItem().setRepresentedObject(option);
        }
        // Disabled unless there are at least two size options to choose from.
        this.cachePurgeSizePopup.setEnabled(preferences.getList("fs.sync.cache.indexer.strategy.size.limit.options").size() > 1);
        this.cachePurgeSizePopup.setTarget(this.id());
        this.cachePurgeSizePopup.setAction(Foundation.selector("cachePurgeSizePopupClicked:"));
        this.cachePurgeSizePopup.selectItemAtIndex(this.cachePurgeSizePopup.indexOfItemWithRepresentedObject(
                preferences.getProperty("fs.sync.cache.indexer.strategy.size.limit"))
        );
    }

    public void cachePurgeSizePopupClicked(NSPopUpButton sender) {
        // Writes the option string, not the formatted title, so the stored value matches an entry
        // in the options list.
        preferences.setProperty("fs.sync.cache.indexer.strategy.size.limit", sender.selectedItem().representedObject());
    }

    private NSButton cachePurgeLruCheckbox;

    /**
     * Checkbox state mirrors "fs.sync.cache.indexer.strategy.lru.enable".
     */
    public void setCachePurgeLruCheckbox(NSButton cachePurgeLruCheckbox) {
        this.cachePurgeLruCheckbox = cachePurgeLruCheckbox;
        this.cachePurgeLruCheckbox.setTarget(this.id());
        this.cachePurgeLruCheckbox.setAction(Foundation.selector("cachePurgeLruCheckboxClicked:"));
        this.cachePurgeLruCheckbox.setState(preferences.getBoolean("fs.sync.cache.indexer.strategy.lru.enable") ? NSCell.NSOnState : NSCell.NSOffState);
    }

    public void cachePurgeLruCheckboxClicked(NSButton sender) {
        preferences.setProperty("fs.sync.cache.indexer.strategy.lru.enable", sender.state() == NSCell.NSOnState);
    }

    private NSPopUpButton cachePurgeLruPopup;

    /**
     * Each retention option is a day count string, shown through the localized "{0} Days" pattern
     * and stored unchanged as the represented object. The popup is enabled only with two or more
     * options, and the stored retention value is preselected.
     */
    public void setCachePurgeLruPopup(NSPopUpButton cachePurgeLruPopup) {
        this.cachePurgeLruPopup = cachePurgeLruPopup;
        this.cachePurgeLruPopup.removeAllItems();
        for(String option : preferences.getList("fs.sync.cache.indexer.strategy.lru.retention.days.options")) {
            this.cachePurgeLruPopup.addItemWithTitle(MessageFormat.format(LocaleFactory.localizedString("{0} Days", "Disk"), option));
            this.cachePurgeLruPopup.lastItem().setRepresentedObject(option);
        }
        this.cachePurgeLruPopup.setEnabled(preferences.getList("fs.sync.cache.indexer.strategy.lru.retention.days.options").size() > 1);
        this.cachePurgeLruPopup.setTarget(this.id());
        this.cachePurgeLruPopup.setAction(Foundation.selector("cachePurgeLruPopupClicked:"));
        this.cachePurgeLruPopup.selectItemAtIndex(this.cachePurgeLruPopup.indexOfItemWithRepresentedObject(
                preferences.getProperty("fs.sync.cache.indexer.strategy.lru.retention.days"))
        );
    }

    public void cachePurgeLruPopupClicked(NSPopUpButton sender) {
        preferences.setProperty("fs.sync.cache.indexer.strategy.lru.retention.days", sender.selectedItem().representedObject());
    }

    /**
     * Keeps the panel's root view, which getPanel hands out.
     */
    public void setPanelSync(NSView panelSync) {
        this.panelSync = panelSync;
    }

    public NSView getPanel() {
        return this.panelSync;
    }

    @Override
    protected String getBundleName() {
        return "Sync";
    }
}
