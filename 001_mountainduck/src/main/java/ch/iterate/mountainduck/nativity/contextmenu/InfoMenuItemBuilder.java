/*
 * Builds an "Info" context menu item for the selected entries, and when it is chosen opens an
 * InfoService for the remote paths of one filesystem. As in the other builders, with one
 * filesystem the top item carries the action; otherwise one child per filesystem is nested under
 * it. selected maps the entries to remote Paths, gives the native window to the service, and
 * passes a Reload callback that invalidates and reloads each selected entry.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;
import ch.iterate.mountainduck.service.InfoService;
import ch.iterate.mountainduck.service.InfoServiceFactory;
import ch.iterate.mountainduck.service.InvalidatingReloadService;
import ch.iterate.mountainduck.service.WindowAwareService;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfoMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(InfoMenuItemBuilder.class.getName());

    private final Controller controller;
    private final Preferences preferences = PreferencesFactory.get();

    public InfoMenuItemBuilder(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems) {
        final ContextMenuItem main = new ContextMenuItem(LocaleFactory.localizedString("Info", "Main"));
        if(StringUtils.isNotBlank(preferences.getProperty("nativity.contextmenu.icon.info.path"))) {
            main.setIconPath(preferences.getProperty("nativity.contextmenu.icon.info.path"));
        }
        for(Map.Entry<Filesystem, List<FilesystemEntry>> entry : filesystems.entrySet()) {
            // The single-filesystem case returns on the first loop pass; an empty map returns the
            // top item with no action and no children.
            if(filesystems.size() == 1) {
                return Collections.singletonList(this.attach(entry, main));
            }
            final Filesystem fs = entry.getKey();
            final ContextMenuItem filesystemMenuItem = new ContextMenuItem(BookmarkNameProvider.toString(fs.getHost()));
            final String icon = fs.getHost().getProtocol().icon();
            if(StringUtils.isNotBlank(icon)) {
                filesystemMenuItem.setIconPath(icon);
            }
            main.addContextMenuItem(attach(entry, filesystemMenuItem));
        }
        log.debug("Add menu {}", main);
        return Collections.singletonList(main);
    }

    @Override
    public void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list) {
        final List<Path> selected = new ArrayList<>();
        for(FilesystemEntry entry : list) {
            log.debug("Selected {}", entry);
            selected.add(entry.remote);
        }
        final InfoService info = InfoServiceFactory.get(controller);
        WindowAwareService.setWindow(info, window);
        // The callback ignores the files argument it receives and reloads every originally
        // selected entry, pairing each remote path with its local path.
        info.open(fs, selected, new InfoService.Reload() {
            @Override
            public void reload(final List<Path> files) {
                // A new InvalidatingReloadService is created per entry here, whereas
                // ReloadMenuItemBuilder shares one across all its reloads.
                for(FilesystemEntry selected : list) {
                    new InvalidatingReloadService(fs).reload(selected.remote, selected.local);
                }
            }
        });
    }
}
