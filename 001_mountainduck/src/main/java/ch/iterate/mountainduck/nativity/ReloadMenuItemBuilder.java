/*
 * Builds one "Reload" context-menu item that asks the reload service to refresh the selected local
 * paths. An empty selection reloads each mount point from its root. Only lookup is needed, not
 * map, because the service receives the filesystem and the local path rather than a remote Path.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.SessionFilesystem;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.service.ReloadServiceFactory;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuAction;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReloadMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = Logger.getLogger(ReloadMenuItemBuilder.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    private final ReloadService reloadService;

    /**
     * Uses the reload service from the factory; the other constructor lets a caller supply its
     * own.
     */
    public ReloadMenuItemBuilder() {
        this(ReloadServiceFactory.get());
    }

    public ReloadMenuItemBuilder(final ReloadService reloadService) {
        this.reloadService = reloadService;
    }

    @Override
    public List<ContextMenuItem> build(final Set<SessionFilesystem> mountpoints, final String[] paths, final Set<Local> observed) {
        final ContextMenuItem reloadMenu = new ContextMenuItem(LocaleFactory.localizedString("Reload"));
        reloadMenu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.default"));
        reloadMenu.setContextMenuAction(new ContextMenuAction() {
            @Override
            public void onSelection(String[] files) {
                // With nothing selected, each mount point is reloaded and the loop over files
                // below does nothing.
                if(Arrays.asList(files).isEmpty()) {
                    for(SessionFilesystem fs : mountpoints) {
                        reloadService.reload(fs, fs.getMountpoint());
                    }
                }
                for(String path : files) {
                    // The try sits inside the loop, so a path without a mount point is logged and
                    // skipped while the other paths are still reloaded.
                    try {
                        final SessionFilesystem fs = lookup(mountpoints, path);
                        reloadService.reload(fs, LocalFactory.get(path));
                    }
                    catch(NotfoundException e) {
                        log.warning(String.format("Failure reloading path %s. %s", path, e.getMessage()));
                    }
                }
            }
        });

        if(log.isLoggable(Level.FINE)) {
            log.fine(String.format("Add menu %s", reloadMenu));
        }
        return Collections.singletonList(reloadMenu);
    }
}
