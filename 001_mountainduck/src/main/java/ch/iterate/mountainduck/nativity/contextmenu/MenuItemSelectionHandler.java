/*
 * Called when a context menu item is chosen, with the filesystem, native window and selected
 * entries.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;

import java.util.List;

public interface MenuItemSelectionHandler {

    void selected(final Filesystem fs, final Object window, final List<FilesystemEntry> list);
}
