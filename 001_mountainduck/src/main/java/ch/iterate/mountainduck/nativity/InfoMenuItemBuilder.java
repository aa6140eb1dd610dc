/*
 * Builds one "Info" context-menu item. When it is chosen, the selection is grouped by filesystem
 * with select, and the info service opens one window per filesystem with that filesystem's paths;
 * an empty selection covers every mount point. While the menu is being built, a non-empty
 * selection is also passed to info.select for each filesystem. That call happens on every build,
 * before the user picks the item.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.SessionFilesystem;
import ch.iterate.mountainduck.service.InfoService;
import ch.iterate.mountainduck.service.InfoServiceFactory;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuAction;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InfoMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = Logger.getLogger(InfoMenuItemBuilder.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    private final Controller controller;

    private final InfoService info;

    /**
     * Uses the info service from the factory; the second constructor lets a caller supply its own
     * service.
     */
    public InfoMenuItemBuilder(final Controller controller) {
        this(controller, InfoServiceFactory.get());
    }

    public InfoMenuItemBuilder(final Controller controller, final InfoService service) {
        this.controller = controller;
        this.info = service;
    }

    @Override
    public List<ContextMenuItem> build(final Set<SessionFilesystem> mountpoints, final String[] files, final Set<Local> observed) {
        final ContextMenuItem infoMenu = new ContextMenuItem(LocaleFactory.localizedString("Info"));
        infoMenu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.default"));
        // The action's files parameter shadows build's files, so the window opens for the paths
        // handed over at selection time.
        infoMenu.setContextMenuAction(new ContextMenuAction() {
            @Override
            public void onSelection(String[] files) {
                try {
                    for(Map.Entry<SessionFilesystem, List<Path>> entry : select(files, mountpoints).entrySet()) {
                        info.open(controller, entry.getKey(), entry.getValue());
                    }
                }
                catch(BackgroundException e) {
                    // Ignore
                    log.warning(String.format("Failure opening info window for files %s. %s", Arrays.toString(files), e.getMessage()));
                }
            }
        });
        try {
            // Only a non-empty selection is forwarded here; unlike in the action, an empty list
            // does not fall back to the mount points.
            if(!Arrays.asList(files).isEmpty()) {
                // A failure in select or in any filesystem is logged and the menu item is still
                // returned.
                for(Map.Entry<SessionFilesystem, List<Path>> entry : select(files, mountpoints).entrySet()) {
                    info.select(controller, entry.getKey(), entry.getValue());
                }
            }
        }
        catch(BackgroundException e) {
            // Ignore
            log.warning(String.format("Failure opening info window for files %s. %s", Arrays.toString(files), e.getMessage()));
        }
        if(log.isLoggable(Level.FINE)) {
            log.fine(String.format("Add menu %s", infoMenu));
        }
        return Collections.singletonList(infoMenu);
    }
}
