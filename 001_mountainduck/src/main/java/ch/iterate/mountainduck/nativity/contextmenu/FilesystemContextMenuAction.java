/*
 * Adapts a native context menu selection to a MenuItemSelectionHandler, forwarding the Filesystem
 * and the entries captured when the menu was built. The file names passed to onSelection by the
 * native side are only logged; the handler acts on entry.getValue() instead.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemContextMenuAction implements ContextMenuAction {
    private static final Logger log = LogManager.getLogger(ReloadMenuItemBuilder.class.getName());

    private final MenuItemSelectionHandler handler;
    private final Filesystem fs;
    private final Map.Entry<Filesystem, List<FilesystemEntry>> entry;

    public FilesystemContextMenuAction(final MenuItemSelectionHandler handler, final Filesystem fs, final Map.Entry<Filesystem, List<FilesystemEntry>> entry) {
        this.handler = handler;
        this.fs = fs;
        this.entry = entry;
    }

    @Override
    public void onSelection(final String[] files, final Object window) {
        log.debug("Selected files {} for handler {}", Arrays.toString(files), handler);
        handler.selected(fs, window, entry.getValue());
    }
}
