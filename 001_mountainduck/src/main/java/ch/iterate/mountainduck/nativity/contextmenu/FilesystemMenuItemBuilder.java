/*
 * Provides the shared step that makes a ContextMenuItem live for one filesystem, by attaching a
 * FilesystemContextMenuAction bound to that filesystem's entries and a selection handler.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FilesystemMenuItemBuilder implements MenuItemBuilder {
    private static final Logger log = LogManager.getLogger(FilesystemMenuItemBuilder.class.getName());

    /**
     * Uses the builder itself as the handler, so choosing the item calls the subclass's selected.
     */
    protected ContextMenuItem attach(final Map.Entry<Filesystem, List<FilesystemEntry>> entry, final ContextMenuItem item) {
        return this.attach(entry, item, this);
    }

    protected ContextMenuItem attach(final Map.Entry<Filesystem, List<FilesystemEntry>> entry, final ContextMenuItem item, final MenuItemSelectionHandler selection) {
        final Filesystem fs = entry.getKey();
        item.setContextMenuAction(new FilesystemContextMenuAction(selection, fs, entry));
        log.debug("Add menu {}", item);
        // An item whose filesystem has no selected entries is kept but disabled, not removed.
        if(entry.getValue().isEmpty()) {
            // No selected file from file system
            item.setEnabled(false);
        }
        return item;
    }

}
