/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.modules.contextmenu;

import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.List;

/**
 * Supplies the context menu for the files selected in the file manager.
 */
public interface ContextMenuControlCallback {
    List<ContextMenuItem> getContextMenuItems(String[] paths);
}
