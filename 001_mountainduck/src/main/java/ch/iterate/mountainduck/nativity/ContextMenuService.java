/*
 * Builds the single application context menu that the native shell extension asks for when files
 * are right-clicked in a mounted filesystem. The constructor registers this object as the nativity
 * context menu callback and creates one item builder per menu section. getContextMenuItems groups
 * the selected local paths by filesystem through the inherited select, then asks each builder that
 * is enabled in preferences for items. It appends them under one root item in a fixed order, with
 * separators between groups. Preferences are read on every request, so a toggled setting applies
 * to the next right-click.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.contextmenu.BookmarkMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.CustomActionMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.InfoMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.MenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.ReloadMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.RestoreMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.ShareMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.SyncMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.TerminalMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.UploadMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.UrlMenuItemBuilder;
import ch.iterate.mountainduck.nativity.contextmenu.VaultMenuItemBuilder;

import com.liferay.nativity.control.NativityControl;
import com.liferay.nativity.modules.contextmenu.ContextMenuControlCallback;
import com.liferay.nativity.modules.contextmenu.ContextMenuControlUtil;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContextMenuService extends FilesystemNativityService implements ContextMenuControlCallback {
    private static final Logger log = LogManager.getLogger(ContextMenuService.class.getName());

    /**
     * Shared preferences instance; the values are not cached here, since each menu request queries
     * its keys again.
     */
    private final Preferences preferences
            = PreferencesFactory.get();

    private final MenuItemBuilder infoMenuItemBuilder;
    private final MenuItemBuilder customActionMenuItemBuilder;
    private final MenuItemBuilder reloadMenuItemBuilder;
    private final MenuItemBuilder bookmarkMenuItemBuilder;
    private final MenuItemBuilder terminalMenuItemBuilder;
    private final MenuItemBuilder urlMenuItemBuilder;
    private final MenuItemBuilder shareMenuItemBuilder;
    private final MenuItemBuilder vaultMenuItemBuilder;
    private final MenuItemBuilder uploadMenuItemBuilder;
    private final MenuItemBuilder syncMenuItemBuilder;
    private final MenuItemBuilder restoreMenuItemBuilder;

    public ContextMenuService(final Controller controller, final NativityControl instance) {
        super(instance);

        // Registers this object as the callback, so requests from the native side arrive in
        // getContextMenuItems.
        ContextMenuControlUtil.getContextMenuControl(instance, this);

        // Populate menu structures
        infoMenuItemBuilder = new InfoMenuItemBuilder(controller);
        customActionMenuItemBuilder = new CustomActionMenuItemBuilder(controller);
        reloadMenuItemBuilder = new ReloadMenuItemBuilder(instance);
        bookmarkMenuItemBuilder = new BookmarkMenuItemBuilder();
        terminalMenuItemBuilder = new TerminalMenuItemBuilder();
        urlMenuItemBuilder = new UrlMenuItemBuilder();
        shareMenuItemBuilder = new ShareMenuItemBuilder(controller);
        vaultMenuItemBuilder = new VaultMenuItemBuilder(controller);
        uploadMenuItemBuilder = new UploadMenuItemBuilder(controller);
        syncMenuItemBuilder = new SyncMenuItemBuilder();
        restoreMenuItemBuilder = new RestoreMenuItemBuilder(controller);
    }

    @Override
    public List<ContextMenuItem> getContextMenuItems(final String[] files) {
        log.info("Return context menu items for paths {}", Arrays.toString(files));
        // An empty files array is not rejected here: select then returns an entry for each
        // non-integrated mount, so a menu is still built whenever such a mount exists. Paths
        // outside every mount point are dropped by select.
        final Map<Filesystem, List<FilesystemEntry>> selected = select(files);
        if(selected.isEmpty()) {
            // Return no context menu items for paths outside the mount points
            return Collections.emptyList();
        }
        // Application root
        final ContextMenuItem main = new ContextMenuItem(preferences.getProperty("application.name"));
        // Application icon
        main.setIconPath(preferences.getProperty("nativity.contextmenu.icon.default.path"));
        // Reload
        if(preferences.getBoolean("nativity.contextmenu.reload.enable")) {
            // Each section adds its separator only after it has added at least one item, so a
            // disabled section or one that yields nothing leaves no stray separator.
            final List<ContextMenuItem> items = reloadMenuItemBuilder.build(selected);
            for(ContextMenuItem menu : items) {
                log.debug("Add menu {}", menu);
                main.addContextMenuItem(menu);
            }
            if(!items.isEmpty()) {
                main.addSeparator();
            }
        }
        // Sync
        if(preferences.getBoolean("nativity.contextmenu.sync.enable")) {
            final List<ContextMenuItem> items = syncMenuItemBuilder.build(selected);
            for(ContextMenuItem menu : items) {
                log.debug("Add menu {}", menu);
                main.addContextMenuItem(menu);
            }
            if(!items.isEmpty()) {
                main.addSeparator();
            }
        }
        // Launch in Terminal
        if(preferences.getBoolean("nativity.contextmenu.terminal.enable")) {
            // Unlike the other sections, this one adds a separator after every item rather than
            // once after the group; two terminal items give item, separator, item, separator.
            for(ContextMenuItem menu : terminalMenuItemBuilder.build(selected)) {
                log.debug("Add menu {}", menu);
                main.addContextMenuItem(menu);
                main.addSeparator();
            }
        }
        // Info
        if(preferences.getBoolean("nativity.contextmenu.info.enable")) {
            final List<ContextMenuItem> items = infoMenuItemBuilder.build(selected);
            for(ContextMenuItem menu : items) {
                log.debug("Add menu {}", menu);
                main.addContextMenuItem(menu);
            }
            if(!items.isEmpty()) {
                main.addSeparator();
            }
        }
        // Custom Action
        if(preferences.getBoolean("nativity.contextmenu.customaction.enable")) {
            final List<ContextMenuItem> items = customActionMenuItemBuilder.build(selected);
            for(ContextMenuItem menu : items) {
                log.debug("Add menu {}", menu);
                main.addContextMenuItem(menu);
            }
            if(!items.isEmpty()) {
                main.addSeparator();
            }
        }
        // Group share and URL commands
        final List<ContextMenuItem> urlItems = new ArrayList<>();
        // Share links
        if(preferences.getBoolean("nativity.contextmenu.share.enable")) {
            // The download and upload toggles only count when the share toggle is on; with the
            // share toggle off, neither builder runs whatever its own setting says.
            if(preferences.getBoolean("nativity.contextmenu.share.download.enable")) {
                urlItems.addAll(shareMenuItemBuilder.build(selected));
            }
            if(preferences.getBoolean("nativity.contextmenu.share.upload.enable")) {
                urlItems.addAll(uploadMenuItemBuilder.build(selected));
            }
        }
        // URL Commands
        if(preferences.getBoolean("nativity.contextmenu.url.enable")) {
            urlItems.addAll(urlMenuItemBuilder.build(selected));
        }
        for(ContextMenuItem menu : urlItems) {
            log.debug("Add menu {}", menu);
            main.addContextMenuItem(menu);
        }
        if(!urlItems.isEmpty()) {
            main.addSeparator();
        }
        // Restore older version
        if(preferences.getBoolean("nativity.contextmenu.restore.enable")) {
            final List<ContextMenuItem> items = restoreMenuItemBuilder.build(selected);
            for(ContextMenuItem menu : items) {
                log.debug("Add menu {}", menu);
                main.addContextMenuItem(menu);
            }
            if(!items.isEmpty()) {
                main.addSeparator();
            }
        }
        // Cryptomator Vault
        if(preferences.getBoolean("cryptomator.enable")) {
            final List<ContextMenuItem> items = vaultMenuItemBuilder.build(selected);
            for(ContextMenuItem menu : items) {
                log.debug("Add menu {}", menu);
                main.addContextMenuItem(menu);
            }
            // The separator after vault items is added only when the bookmark section is enabled
            // and will follow it.
            if(!items.isEmpty() && preferences.getBoolean("nativity.contextmenu.bookmark.enable")) {
                main.addSeparator();
            }
        }
        // Bookmarks
        if(preferences.getBoolean("nativity.contextmenu.bookmark.enable")) {
            // Bookmarks are the last section and add no separator after themselves.
            final List<ContextMenuItem> items = bookmarkMenuItemBuilder.build(selected);
            for(ContextMenuItem menu : items) {
                log.debug("Add menu {}", menu);
                main.addContextMenuItem(menu);
            }
        }
        // The builders receive the same selection map in turn, and all their items end up nested
        // under this one root entry.
        return Collections.singletonList(main);
    }
}
