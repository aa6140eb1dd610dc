/*
 * Builds the single "Request files…" context menu entry and, when it is chosen, calls the share
 * provider service's upload for one selected entry. build walks the selection grouped by
 * filesystem, skips filesystems without a Share feature, and returns the main item either bound
 * through attach to one selected entry or holding one submenu per filesystem. selected later
 * receives the bound filesystem and entries, and uses the controller given at construction to
 * obtain the service.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.features.Share;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;
import ch.iterate.mountainduck.service.ShareProviderService;
import ch.iterate.mountainduck.service.ShareProviderServiceFactory;
import ch.iterate.mountainduck.service.WindowAwareService;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(UploadMenuItemBuilder.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    private final Controller controller;

    public UploadMenuItemBuilder(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        final ContextMenuItem main = new ContextMenuItem(LocaleFactory.localizedString("Request files…", "Main"));
        // The icon is set only when the preference holds non-blank text.
        if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.requestfiles.path"))) {
            main.setIconPath(preferences.getProperty("nativity.contextmenu.icon.requestfiles.path"));
        }
        for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
            final Filesystem fs = entry.getKey();
            if(null != fs.getFeature(Share.class)) {
                final List<FilesystemEntry> entries = entry.getValue();
                for(FilesystemEntry f : entries) {
                    // Checks the upload share type; one unsupported entry disables the whole menu
                    // and returns at once, dropping submenus added for earlier filesystems.
                    if(!fs.getFeature(Share.class).isSupported(f.remote, Share.Type.upload)) {
                        main.setEnabled(false);
                        return Collections.singletonList(main);
                    }
                }
                // A filesystem with exactly one entry returns right away, so any later filesystems
                // in the map are never offered.
                if(entries.size() == 1) {
                    for(FilesystemEntry f : entries) {
                        main.setTitle(LocaleFactory.localizedString("Request files…", "Main"));
                        final ContextMenuItem item = attach(entry, main);
                        // Only local and inprogress reach the disabling line; every other state
                        // keeps the item enabled.
                        switch(fs.getStatus(f.remote).getState()) {
                            case local:
                            case inprogress:
                                item.setEnabled(false);
                        }
                        return Collections.singletonList(item);
                    }
                }
                // Used for several entries and also for an empty entry list, which still gets a
                // submenu.
                final ContextMenuItem filesystemMenuItem = new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost()));
                final String icon = fs.getHost().getProtocol().icon();
                if(StringUtils.isNotBlank(icon)) {
                    filesystemMenuItem.setIconPath(icon);
                }
                main.addContextMenuItem(attach(entry, filesystemMenuItem));
            }
        }
        // Reached when no filesystem offers sharing, for example an empty map, so the menu shows
        // greyed out.
        if(main.getContextMenuItems().isEmpty()) {
            main.setEnabled(false);
        }
        return Collections.singletonList(main);
    }

    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
        // The break below means only the first entry is handled, and an empty list does nothing.
        // The window is set on the service before the upload call.
        for(FilesystemEntry file : list) {
            log.debug("Selected {}", file);
            final ShareProviderService service = ShareProviderServiceFactory.get(controller);
            WindowAwareService.setWindow(service, window);
            service.upload(fs, file.remote);
            break;
        }
    }
}
