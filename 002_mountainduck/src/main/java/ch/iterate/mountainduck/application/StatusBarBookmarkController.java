/*
 * Provides the bookmark editor opened from the status bar, built on BookmarkContainerController,
 * and keeps its controls in step with whether the bookmark is mounted. Each setter takes a Cocoa
 * control, sets it up, and usually adds a BookmarkObserver that recomputes the control's enabled
 * or hidden state from the shared FilesystemMountRegistry, host preferences and, for connection
 * fields, whether a local cache exists. Mount and unmount events reach this class as a registry
 * listener and lead to update() being called through a main action. Delete, connect and disconnect
 * buttons carry option tags that BookmarkWindowAlertRunner passes first to validate and then to
 * callback. Factory keeps at most one editor per bookmark and drops it again on invalidate.
 */
package ch.iterate.mountainduck.application;

import ch.cyberduck.binding.AlertRunner;
import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.SheetController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSSecureTextField;
import ch.cyberduck.binding.application.NSTextField;
import ch.cyberduck.binding.application.NSWindow;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.application.WindowListener;
import ch.cyberduck.binding.foundation.NSAttributedString;
import ch.cyberduck.binding.foundation.NSMutableAttributedString;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.ui.cocoa.controller.BookmarkContainerController;
import ch.cyberduck.ui.cocoa.controller.BookmarkController;
import ch.iterate.mountainduck.application.menu.StatusBarBookmarkMenuDelegate;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemMountRegistry;
import ch.iterate.mountainduck.fs.UnpairBackgroundAction;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupService;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupServiceFactory;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.cocoa.foundation.NSInteger;

public class StatusBarBookmarkController extends BookmarkContainerController implements FilesystemMountRegistry.Listener {

    /**
     * Shared mount registry; the constructor registers this controller as a listener, and
     * invalidate must remove it or the registry keeps a reference to a closed editor.
     */
    private final FilesystemMountRegistry registry = FilesystemMountRegistry.get();

    /**
     * Receives the delete, connect and disconnect requests made from this editor.
     */
    private final StatusBarController controller;

    private final AbstractHostCollection collection;
    /**
     * Edited in place by the read-only checkbox and the connect-mode and versioning popups.
     */
    private final Host bookmark;

    /**
     * Set by setReadonlyCheckbox; the observer added there reads this field.
     */
    private NSButton readonlyCheckbox;

    /**
     * The delete, connect and disconnect button fields are dereferenced in callback, so their
     * setters must have run before a connect or disconnect option arrives.
     */
    private NSButton deleteButton;

    private NSButton connectButton;

    private NSButton disconnectButton;

    /**
     * The connect-mode and versioning popups get their items and actions from their setters.
     */
    private NSPopUpButton connectModePopup;
    private NSPopUpButton versioningPopup;

    public StatusBarBookmarkController(final StatusBarController controller, final AbstractHostCollection collection, final Host bookmark) {
        super(bookmark);
        this.controller = controller;
        this.collection = collection;
        this.bookmark = bookmark;

        registry.addListener(this);

        // Forwards each bookmark change to the collection, so edits made here reach the
        // collection's own change handling.
        this.addObserver(this.collection::collectionItemChanged);
    }

    @Override
    public void resize() {
        // When shown in popover notify listeners of fitting size
        if(PreferencesFactory.get().getBoolean("bookmark.popover.enable")) {
            // In popover mode the window itself is not resized; listeners get the content view's
            // fitting size instead.
            for(WindowListener listener : listeners) {
                listener.windowDidResize(window.contentView().fittingSize());
            }
        }
        else {
            // Outside popover mode the base controller handles the resize.
            super.resize();
        }
    }

    @Override
    public boolean validate(int option) {
        switch(option) {
            // Delete asks for confirmation and returns false, so the alert runner's closed handler
            // goes no further; deletion happens only from the sheet callback below.
            case BookmarkWindowAlertRunner.DELETE_OPTION:
                final NSAlert alert = NSAlert.alert(LocaleFactory.localizedString("Delete Bookmark", "Main"),
                    String.format("%s\n%s %s", LocaleFactory.localizedString("Do you want to delete the selected bookmark?", "Localizable"), Character.toString('\u2022'), BookmarkNameProvider.toString(bookmark)),
                    LocaleFactory.localizedString("Delete", "Main"),
                    LocaleFactory.localizedString("Cancel", "Alert"), null);
                this.alert(alert, new SheetCallback() {
                    @Override
                    public void callback(final int returncode) {
                        // DEFAULT_OPTION is the code for the first button, here "Delete"; "Cancel"
                        // leaves the bookmark alone.
                        if(DEFAULT_OPTION == returncode) {
                            // The editor sheet is closed before the delete request is handed on;
                            // -1 matches none of the option cases in callback.
                            closeSheetWithOption(-1);
                            controller.doDelete(collection, bookmark);
                        }
                    }
                });
                return false;
            default:
                // Any option other than delete keeps the base controller's validation.
                return super.validate(option);
        }
    }

    /**
     * Accepts the cancel action and does nothing with it.
     */
    public void cancel(final ID sender) {
        ;
    }

    @Override
    public void callback(final int option) {
        // No super.callback(option);
        switch(option) {
            // Only connect and disconnect are acted on; any other option falls through with no
            // effect.
            case BookmarkWindowAlertRunner.CONNECT_OPTION:
                // Update button states
                deleteButton.setEnabled(false);
                // All three buttons are disabled at once; the observers registered in their
                // setters enable them again after a later update.
                connectButton.setEnabled(false);
                disconnectButton.setEnabled(false);
                controller.connect(bookmark);
                break;
            case BookmarkWindowAlertRunner.DISCONNECT_OPTION:
                // Update button states
                deleteButton.setEnabled(false);
                connectButton.setEnabled(false);
                disconnectButton.setEnabled(false);
                controller.disconnect(bookmark);
                break;
        }
    }

    @Override
    protected String getBundleName() {
        // Name of the interface bundle this editor loads.
        return "Open";
    }

    @Override
    public void invalidate() {
        // Remove mount registry listener registered in constructor
        registry.removeListener(this);
        super.invalidate();
    }

    @Override
    public void setProtocolPopup(final NSPopUpButton button) {
        // The base setup runs first so this observer only adds the mount and cache condition.
        super.setProtocolPopup(button);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host bookmark) {
                // Toggle scheme dropdown. Only when not mounted.
                button.setEnabled(null == registry.get(bookmark) && !LocalCacheCleanupServiceFactory.get(ConnectMode.get(bookmark)).exists(bookmark));
            }
        });
    }

    public void setReadonlyCheckbox(NSButton checkbox) {
        // Hides the whole row holding the checkbox when the host preference does not make the
        // mount option configurable.
        checkbox.superview().setHidden(!HostPreferencesFactory.get(bookmark).getBoolean("bookmark.mount.option.configurable"));
        readonlyCheckbox = checkbox;
        readonlyCheckbox.setTarget(this.id());
        readonlyCheckbox.setAction(Foundation.selector("readonlyCheckboxClicked:"));
        readonlyCheckbox.setTitle(LocaleFactory.localizedString("Read only", "Disk"));
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host bookmark) {
                // A read-only value of null counts as off, just like false.
                readonlyCheckbox.setState(Boolean.TRUE.equals(bookmark.getReadonly()) ? NSCell.NSOnState : NSCell.NSOffState);
                // Read-only can only be changed while the bookmark is not mounted.
                readonlyCheckbox.setEnabled(null == registry.get(bookmark));
            }
        });
    }

    public void readonlyCheckboxClicked(final NSButton sender) {
        // Writes the checkbox state straight into the bookmark, then calls update().
        bookmark.setReadonly(sender.state() == NSCell.NSOnState);
        this.update();
    }

    @Override
    public void setPasswordField(final NSSecureTextField field) {
        super.setPasswordField(field);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                // ANDs with the field's current state, so this observer can only narrow what the
                // base controller set and never enables the field by itself.
                field.setEnabled(field.isEnabled() && null == registry.get(bookmark));
            }
        });
    }

    @Override
    public void setCertificatePopup(final NSPopUpButton button) {
        super.setCertificatePopup(button);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                // Like the password field, the certificate popup only gets disabled further while
                // the bookmark is mounted.
                button.setEnabled(button.isEnabled() && null == registry.get(bookmark));
            }
        });
    }

    @Override
    public void setTimezonePopup(final NSPopUpButton button) {
        super.setTimezonePopup(button);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                button.setEnabled(button.isEnabled() && null == registry.get(bookmark));
            }
        });
    }

    @Override
    public void setEncodingPopup(final NSPopUpButton button) {
        super.setEncodingPopup(button);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                button.setEnabled(button.isEnabled() && null == registry.get(bookmark));
            }
        });
    }

    public void setConnectModePopup(NSPopUpButton popup) {
        connectModePopup = popup;
        // The item list is rebuilt from scratch: "Default" first with no represented object, then
        // a separator, then one item per connect mode listed in "fs.sync.mode.enabled".
        connectModePopup.removeAllItems();
        connectModePopup.addItemWithTitle(BookmarkController.DEFAULT);
        // The Default item's tooltip describes the mode the bookmark currently resolves to.
        connectModePopup.lastItem().setToolTip(ConnectMode.get(bookmark).tooltip());
        connectModePopup.menu().addItem(NSMenuItem.separatorItem());
        for(ConnectMode mode : ConnectMode.values()) {
            if(HostPreferencesFactory.get(bookmark).getList("fs.sync.mode.enabled").contains(mode.name())) {
                connectModePopup.addItemWithTitle(mode.toString());
                NSMutableAttributedString title = NSMutableAttributedString.create(mode.toString());
                // Two-line title: the mode name, then its tooltip in the smaller help font on a
                // second line.
                title.appendAttributedString(NSAttributedString.attributedStringWithAttributes(String.format("\n%s", mode.tooltip()), StatusBarBookmarkMenuDelegate.HELP_FONT_ATTRIBUTES));
                connectModePopup.lastItem().setAttributedTitle(title);
                connectModePopup.lastItem().setToolTip(mode.tooltip());
                // The mode name stored as represented object is what the click handler and the
                // observer use to find and identify items.
                connectModePopup.lastItem().setRepresentedObject(mode.name());
                connectModePopup.lastItem().setEnabled(HostPreferencesFactory.get(bookmark).getList("fs.sync.mode.enabled").contains(mode.name()));
            }
        }
        connectModePopup.setTarget(this.id());
        connectModePopup.setAction(Foundation.selector("connectModePopupClicked:"));
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host bookmark) {
                // Enabled only when more than one mode is allowed and the bookmark is not mounted;
                // with one allowed mode, such as ["A"], size() is 1 and the popup stays disabled.
                popup.setEnabled(HostPreferencesFactory.get(bookmark).getList("fs.sync.mode.enabled").size() > 1
                        && null == registry.get(bookmark));
                // A bookmark with no explicit connect mode shows the Default item.
                if(!ConnectMode.isConfigured(bookmark)) {
                    popup.selectItemWithTitle(BookmarkController.DEFAULT);
                }
                else {
                    final ConnectMode mode = ConnectMode.get(bookmark);
                    // Selects by stored mode name, not by title, since item titles carry a second
                    // line.
                    popup.selectItemAtIndex(popup.indexOfItemWithRepresentedObject(mode.name()));
                }
            }
        });
        // Hides the whole row unless the host preference makes the connect mode configurable.
        connectModePopup.superview().setHidden(!HostPreferencesFactory.get(bookmark).getBoolean("bookmark.connectmode.configurable"));
    }

    /**
     * The trash alert is built up front but shown only from the prompt's confirm(), and the new
     * mode is written only in cleanup() of the UnpairBackgroundAction.
     */
    public void connectModePopupClicked(NSPopUpButton sender) {
        final ConnectMode current = ConnectMode.get(bookmark);
        final NSAlert alert = NSAlert.alert(LocaleFactory.localizedString("Trash Cache", "Disk"),
                MessageFormat.format(LocaleFactory.localizedString("Trash cached files of previous {0} connect mode for {1}", "Disk"),
                        current.toString(), BookmarkNameProvider.toString(bookmark)),
                LocaleFactory.localizedString("Trash", "Transfer"),
                LocaleFactory.localizedString("Cancel", "Alert"),
                null
        );
        // Only the Default item has no represented object.
        if(null == sender.selectedItem().representedObject()) {
            // Already on Default, so there is nothing to change.
            if(!ConnectMode.isConfigured(bookmark)) {
                return;
            }
            // Default mode selected
            if(!current.equals(ConnectMode.valueOf(PreferencesFactory.get().getProperty("fs.sync.mode")))) {
                // Check if there is an existing cached folder for previously paired host
                this.background(new UnpairBackgroundAction(bookmark, new LocalCacheCleanupService.Prompt() {
                    @Override
                    public boolean confirm() {
                        // Disables the popup while the user is asked about trashing the cache.
                        connectModePopup.setEnabled(false);
                        // alert(alert) returns the pressed button's code; only the first button,
                        // "Trash", confirms.
                        switch(alert(alert)) {
                            case SheetCallback.DEFAULT_OPTION:
                                return true;
                            default:
                                return false;
                        }
                    }
                }) {
                    @Override
                    public void cleanup() {
                        // Setting null clears the explicit mode, so the bookmark falls back to the
                        // default.
                        ConnectMode.set(bookmark, null);
                        update();
                    }
                });
            }
        }
        else {
            // Represented objects hold ConnectMode names, so valueOf finds a constant here.
            final ConnectMode selected = ConnectMode.valueOf(sender.selectedItem().representedObject());
            // Choosing the mode that is already active does nothing.
            if(!current.equals(selected)) {
                // Check if there is an existing cached folder for previously paired host
                this.background(new UnpairBackgroundAction(bookmark, new LocalCacheCleanupService.Prompt() {
                    @Override
                    public boolean confirm() {
                        connectModePopup.setEnabled(false);
                        switch(alert(alert)) {
                            case SheetCallback.DEFAULT_OPTION:
                                return true;
                            default:
                                return false;
                        }
                    }
                }) {
                    @Override
                    public void cleanup() {
                        ConnectMode.set(bookmark, selected);
                        update();
                    }
                });
            }
        }
    }

    @Override
    public void setHostField(final NSTextField field) {
        super.setHostField(field);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                // Host, port, path, username and anonymous controls are also locked while a local
                // cache exists for the bookmark under its current connect mode, as well as while
                // it is mounted.
                field.setEnabled(field.isEnabled() && null == registry.get(bookmark)
                        && !LocalCacheCleanupServiceFactory.get(ConnectMode.get(bookmark)).exists(bookmark));
            }
        });
    }

    @Override
    public void setPortField(final NSTextField field) {
        super.setPortField(field);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                field.setEnabled(field.isEnabled() && null == registry.get(bookmark)
                        && !LocalCacheCleanupServiceFactory.get(ConnectMode.get(bookmark)).exists(bookmark));
            }
        });
    }

    @Override
    public void setPathField(final NSTextField field) {
        super.setPathField(field);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                field.setEnabled(field.isEnabled() && null == registry.get(bookmark)
                        && !LocalCacheCleanupServiceFactory.get(ConnectMode.get(bookmark)).exists(bookmark));
            }
        });
    }

    @Override
    public void setUsernameField(final NSTextField field) {
        super.setUsernameField(field);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                field.setEnabled(field.isEnabled() && null == registry.get(bookmark)
                        && !LocalCacheCleanupServiceFactory.get(ConnectMode.get(bookmark)).exists(bookmark));
            }
        });
    }

    @Override
    public void setAnonymousCheckbox(final NSButton button) {
        super.setAnonymousCheckbox(button);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                button.setEnabled(button.isEnabled() && null == registry.get(bookmark)
                        && !LocalCacheCleanupServiceFactory.get(ConnectMode.get(bookmark)).exists(bookmark));
            }
        });
    }

    @Override
    public void setPrivateKeyPopup(final NSPopUpButton button) {
        super.setPrivateKeyPopup(button);
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host host) {
                // The private key popup is only locked while mounted; an existing cache does not
                // affect it.
                button.setEnabled(button.isEnabled() && null == registry.get(bookmark));
            }
        });
    }

    public void setDeleteButton(NSButton button) {
        deleteButton = button;
        deleteButton.setTitle(LocaleFactory.localizedString("Delete", "Localizable"));
        deleteButton.setTarget(this.id());
        // All three action buttons share the closeSheet: action, and their tags tell the options
        // apart.
        deleteButton.setAction(Foundation.selector("closeSheet:"));
        deleteButton.setEnabled(true);
        // The tag is the option code that reaches validate, which asks for confirmation before
        // deletion.
        deleteButton.setTag(new NSInteger(BookmarkWindowAlertRunner.DELETE_OPTION));
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host bookmark) {
                // Disable deletion of mounted bookmark
                button.setEnabled(null == registry.get(bookmark));
            }
        });
    }

    public void setConnectButton(NSButton button) {
        connectButton = button;
        connectButton.setTitle(LocaleFactory.localizedString("Connect", "Connection"));
        connectButton.setTarget(this.id());
        connectButton.setAction(Foundation.selector("closeSheet:"));
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host bookmark) {
                // Disable connection of mounted bookmark
                button.setEnabled(null == registry.get(bookmark));
            }
        });
        connectButton.setTag(new NSInteger(BookmarkWindowAlertRunner.CONNECT_OPTION));
        // Connect and disconnect buttons are shown only when "bookmark.connect.override" is true
        // for this bookmark.
        connectButton.setHidden(!HostPreferencesFactory.get(bookmark).getBoolean("bookmark.connect.override"));
    }

    public void setDisconnectButton(NSButton button) {
        disconnectButton = button;
        disconnectButton.setTitle(LocaleFactory.localizedString("Disconnect", "Main"));
        disconnectButton.setTarget(this.id());
        disconnectButton.setAction(Foundation.selector("closeSheet:"));
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host bookmark) {
                // The inverse of the connect button: disconnect is enabled only while the bookmark
                // is mounted.
                button.setEnabled(null != registry.get(bookmark));
            }
        });
        disconnectButton.setTag(new NSInteger(BookmarkWindowAlertRunner.DISCONNECT_OPTION));
        disconnectButton.setHidden(!HostPreferencesFactory.get(bookmark).getBoolean("bookmark.connect.override"));
    }

    @Override
    public void mounted(final Filesystem fs) {
        // Hands the refresh to invoke as a DefaultMainAction rather than calling update() on the
        // notifying thread.
        invoke(new DefaultMainAction() {
            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public void unmounted(final Filesystem fs) {
        // Unmounting triggers the same refresh as mounting.
        invoke(new DefaultMainAction() {
            @Override
            public void run() {
                update();
            }
        });
    }

    /**
     * Keeps at most one open editor per bookmark.
     */
    public static final class Factory {
        /**
         * Keyed by Host, so lookups depend on Host's equals and hashCode.
         */
        private static final Map<Host, BookmarkController> open = new HashMap<>();

        private Factory() {
        }

        /**
         * @return The editor open for this bookmark or null
         */
        public static BookmarkController get(final Host bookmark) {
            // The shared NSApplication instance is the monitor for every access to the map.
            synchronized(NSApplication.sharedApplication()) {
                return open.get(bookmark);
            }
        }

        public static BookmarkController create(final StatusBarController controller, final AbstractHostCollection collection, final Host bookmark) {
            synchronized(NSApplication.sharedApplication()) {
                if(!open.containsKey(bookmark)) {
                    // This subclass removes its own map entry when invalidated, so a later create
                    // builds a new editor.
                    final StatusBarBookmarkController bookmarkController = new StatusBarBookmarkController(controller, collection, bookmark) {
                        @Override
                        public void invalidate() {
                            open.remove(bookmark);
                            super.invalidate();
                        }
                    };
                    open.put(bookmark, bookmarkController);
                }
                // If an editor is already open it is returned as is, and the controller and
                // collection passed in this call are not used.
                return open.get(bookmark);
            }
        }
    }

    public void setVersioningPopup(NSPopUpButton button) {
        versioningPopup = button;
        // Turns off automatic item enabling so the menu does not override the items' own enabled
        // state.
        versioningPopup.setAutoenablesItems(false);
        versioningPopup.removeAllItems();
        // Items are Default with no represented object, a separator, None mapped to "none", and
        // Enable Versioning mapped to "custom".
        versioningPopup.addItemWithTitle(BookmarkController.DEFAULT);
        versioningPopup.menu().addItem(NSMenuItem.separatorItem());
        versioningPopup.addItemWithTitle(LocaleFactory.localizedString("None"));
        versioningPopup.lastItem().setRepresentedObject(Protocol.VersioningMode.none.name());
        versioningPopup.addItemWithTitle(LocaleFactory.localizedString("Enable Versioning", "Versions"));
        NSMutableAttributedString title = NSMutableAttributedString.create(LocaleFactory.localizedString("Enable Versioning", "Versions"));
        title.appendAttributedString(NSAttributedString.attributedStringWithAttributes(String.format("\n%s",
                        LocaleFactory.localizedString("Keep previous version on server when saving file and allow restore in Info → Versions.", "Versions")),
                StatusBarBookmarkMenuDelegate.HELP_FONT_ATTRIBUTES));
        versioningPopup.lastItem().setAttributedTitle(title);
        versioningPopup.lastItem().setRepresentedObject(Protocol.VersioningMode.custom.name());
        versioningPopup.setTarget(this.id());
        versioningPopup.setAction(Foundation.selector("versioningPopupClicked:"));
        this.addObserver(new BookmarkObserver() {
            @Override
            public void change(final Host bookmark) {
                // The versioning row is shown only for protocols whose versioning mode is custom,
                // and even then only if "bookmark.versioning.configurable" is true.
                switch(bookmark.getProtocol().getVersioningMode()) {
                    case custom:
                        versioningPopup.superview().setHidden(!HostPreferencesFactory.get(bookmark).getBoolean("bookmark.versioning.configurable"));
                        // No "versioning.enable" entry means Default is selected.
                        if(!bookmark.getCustom().containsKey("versioning.enable")) {
                            versioningPopup.selectItemWithTitle(BookmarkController.DEFAULT);
                        }
                        else {
                            // Boolean.parseBoolean is true only for "true" in any case, so "TRUE"
                            // selects Enable Versioning and any other value, such as "yes",
                            // selects None.
                            versioningPopup.selectItemAtIndex(versioningPopup.indexOfItemWithRepresentedObject(Boolean.parseBoolean(bookmark.getCustom().get("versioning.enable")) ? Protocol.VersioningMode.custom.name() : Protocol.VersioningMode.none.name()));
                        }
                        break;
                    default:
                        versioningPopup.superview().setHidden(true);
                        break;
                }
                // As with the other controls, versioning cannot be changed while mounted.
                versioningPopup.setEnabled(null == registry.get(bookmark));
            }
        });
    }

    public void versioningPopupClicked(NSPopUpButton sender) {
        if(null == sender.selectedItem().representedObject()) {
            // Default removes the override by copying the custom map without the key and setting
            // the copy back.
            Map<String, String> overrides = new HashMap<>(bookmark.getCustom());
            overrides.remove("versioning.enable");
            bookmark.setCustom(overrides);
        }
        else {
            Protocol.VersioningMode selected = Protocol.VersioningMode.valueOf(sender.selectedItem().representedObject());
            switch(selected) {
                case custom:
                    // Stores the choice as the string "true" or "false", the form the observer
                    // parses back.
                    bookmark.setProperty("versioning.enable", String.valueOf(true));
                    break;
                case none:
                    bookmark.setProperty("versioning.enable", String.valueOf(false));
            }
        }
        // Calls update() after any change, even when Default removed a key that was not set.
        this.update();
    }

    /**
     * Alert runner for the bookmark window handling custom delete, connect and disconnect options.
     */
    public static final class BookmarkWindowAlertRunner implements AlertRunner {
        // Custom delete button is present
        public static final int DELETE_OPTION = 1003;
        public static final int CONNECT_OPTION = 1004;
        public static final int DISCONNECT_OPTION = 1005;

        /**
         * Either the popover runner or the floating-window runner, chosen once in the constructor.
         */
        private final AlertRunner proxy;

        public BookmarkWindowAlertRunner(final StatusBarController controller, final SheetController sheetController) {
            // The "bookmark.popover.enable" preference picks between the two runners, both with
            // the same closed override.
            if(PreferencesFactory.get().getBoolean("bookmark.popover.enable")) {
                proxy = new StatusBarController.OcclusionStatePopoverAlertRunner(controller, sheetController) {
                    @Override
                    public void closed(final NSWindow sheet, final int returncode) {
                        // validate decides first; for delete it returns false, so nothing else
                        // happens here once the confirmation alert is running.
                        if(sheetController.validate(returncode)) {
                            switch(returncode) {
                                case DISCONNECT_OPTION:
                                    // Disconnect goes straight to callback and skips super.closed.
                                    sheetController.callback(returncode);
                                    break;
                                default:
                                    // All other validated codes, connect included, go through the
                                    // base runner's closed handling.
                                    super.closed(sheet, returncode);
                                    break;
                            }
                        }
                    }
                };
            }
            else {
                proxy = new ProxyController.FloatingWindowAlertRunner(sheetController) {
                    @Override
                    public void closed(final NSWindow sheet, final int returncode) {
                        if(sheetController.validate(returncode)) {
                            switch(returncode) {
                                case DISCONNECT_OPTION:
                                    sheetController.callback(returncode);
                                    break;
                                default:
                                    // Same handling as the popover branch, for the floating-window
                                    // runner.
                                    super.closed(sheet, returncode);
                                    break;
                            }
                        }
                    }
                };
            }
        }

        @Override
        public void alert(final NSWindow sheet, final SheetCallback callback) {
            // Brings the application to the front before the alert is shown, even if another app
            // is active.
            NSApplication.sharedApplication().activateIgnoringOtherApps(true);
            proxy.alert(sheet, callback);
        }
    }
}
