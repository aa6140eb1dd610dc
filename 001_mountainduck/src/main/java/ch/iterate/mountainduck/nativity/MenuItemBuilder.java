/*
 * Contract for producing context-menu items from the mounted filesystems, the selected local paths
 * and a set of observed local folders.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Local;
import ch.iterate.mountainduck.fs.SessionFilesystem;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.List;
import java.util.Set;

public interface MenuItemBuilder {
    List<ContextMenuItem> build(Set<SessionFilesystem> mountpoints, String[] paths, Set<Local> observed);
}
