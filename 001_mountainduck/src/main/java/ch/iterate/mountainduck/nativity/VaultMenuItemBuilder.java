/*
 * Builds a "New Encrypted Vault…" context-menu item, offered only when exactly one path is
 * selected. When it is chosen, the first selected path is mapped through select to its filesystem
 * and remote Path. The vault service is then asked to create a vault there, with the controller,
 * the mapped path and the selection's local parent folder.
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
import ch.iterate.mountainduck.service.VaultService;
import ch.iterate.mountainduck.service.VaultServiceFactory;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuAction;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VaultMenuItemBuilder extends FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = Logger.getLogger(VaultMenuItemBuilder.class.getName());

    /**
     * The controller and vault service are stored at construction and passed to every vault
     * creation; the one-argument constructor takes the service from the factory.
     */
    private final Controller controller;

    private final VaultService vault;

    private final Preferences preferences
            = PreferencesFactory.get();

    public VaultMenuItemBuilder(final Controller controller) {
        this(controller, VaultServiceFactory.get());
    }

    public VaultMenuItemBuilder(final Controller controller, final VaultService vault) {
        this.controller = controller;
        this.vault = vault;
    }

    @Override
    public List<ContextMenuItem> build(final Set<SessionFilesystem> mountpoints, final String[] paths, final Set<Local> observed) {
        // Zero paths or several paths produce no item at all.
        if(paths.length != 1) {
            return Collections.emptyList();
        }

        final ContextMenuItem vaultMenu = new ContextMenuItem(LocaleFactory.localizedString("New Encrypted Vault\u2026"));
        vaultMenu.setIconPath(preferences.getProperty("nativity.contextmenu.icon.cryptomator"));
        vaultMenu.setContextMenuAction(new ContextMenuAction() {
            @Override
            public void onSelection(String[] files) {
                try {
                    // Only the first selected file is used; because it is wrapped in a one-element
                    // array, select never takes its empty-selection branch and returns a single
                    // entry.
                    for(Map.Entry<SessionFilesystem, List<Path>> entry : select(new String[]{files[0]}, mountpoints).entrySet()) {
                        final SessionFilesystem s = entry.getKey();
                        final List<Path> selected = entry.getValue();
                        // The location passed last is the local parent of the selected path, taken
                        // from the file manager's path rather than the mapped remote Path.
                        vault.create(controller, s, selected, new Local(files[0]).getParent());
                    }
                }
                catch(BackgroundException e) {
                    // Ignore
                    log.warning(String.format("Failure opening vault window for files %s. %s", Arrays.toString(files), e.getMessage()));
                }
            }
        });
        if(log.isLoggable(Level.FINE)) {
            log.fine(String.format("Add menu %s", vaultMenu));
        }
        return Collections.singletonList(vaultMenu);
    }
}
