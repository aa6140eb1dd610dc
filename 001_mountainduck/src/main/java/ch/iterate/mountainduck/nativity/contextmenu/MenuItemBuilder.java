/*
 * Combines building context menu items from entries grouped by Filesystem with handling their
 * selection, so one object both creates an item and reacts to it.
 */
package ch.iterate.mountainduck.nativity.contextmenu;

import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.nativity.FilesystemEntry;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.List;
import java.util.Map;

public interface MenuItemBuilder extends MenuItemSelectionHandler {

    List<ContextMenuItem> build(final Map<Filesystem, List<FilesystemEntry>> filesystems);

}
