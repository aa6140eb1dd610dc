/*
 * Builds one "Open in Terminal" context-menu item. It is enabled only when at least one selected
 * path lies on a filesystem whose host protocol type is sftp. Choosing it maps each path to its
 * remote Path and opens a terminal for the host. A directory is used as is; for a file, its parent
 * directory is used.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.TerminalService;
import ch.cyberduck.core.TerminalServiceFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.SessionFilesystem;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuAction;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TerminalMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = Logger.getLogger(TerminalMenuItemBuilder.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    @Override
    public List<ContextMenuItem> build(final Set<SessionFilesystem> mountpoints, final String[] paths, final Set<Local> observed) {
        final ContextMenuItem terminalMenu = new ContextMenuItem(LocaleFactory.localizedString("Open in Terminal"));
        terminalMenu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.default"));

        // Starts disabled, so an empty selection or one with no sftp path leaves it disabled.
        // Example: one path on an ftp mount and one on an sftp mount enables it, because a single
        // sftp match is enough.
        terminalMenu.setEnabled(false);

        for(String path : paths) {
            try {
                final SessionFilesystem fs = lookup(mountpoints, path);
                // Any protocol type other than sftp passes through the switch without changing the
                // enabled state; a path with no mount point is logged and skipped.
                switch(fs.getHost().getProtocol().getType()) {
                    case sftp:
                        terminalMenu.setEnabled(true);
                        break;
                }
            }
            catch(NotfoundException e) {
                // Ignore
                log.warning(String.format("Failure enabling terminal item for path %s. %s", path, e.getMessage()));
            }
        }

        terminalMenu.setContextMenuAction(new ContextMenuAction() {
            @Override
            public void onSelection(String[] paths) {
                // The terminal service is looked up each time the item is chosen, not when the
                // menu is built.
                final TerminalService terminal = TerminalServiceFactory.get();
                // The try wraps the whole loop, so a path that fails lookup or map stops the later
                // paths after terminals for earlier ones are already open.
                try {
                    for (String path : paths) {
                        final SessionFilesystem fs = lookup(mountpoints, path);
                        final Path selected = map(mountpoints, path);
                        if(selected.isDirectory()) {
                            terminal.open(fs.getHost(), selected);
                        }
                        else {
                            terminal.open(fs.getHost(), selected.getParent());
                        }
                    }
                }
                catch(BackgroundException e) {
                    // Ignore
                    log.warning(String.format("Failure opening Terminal for paths %s. %s", Arrays.toString(paths), e.getMessage()));
                }
            }
        });
        if(log.isLoggable(Level.FINE)) {
            log.fine(String.format("Add menu %s", terminalMenu));
        }
        return Collections.singletonList(terminalMenu);
    }
}
