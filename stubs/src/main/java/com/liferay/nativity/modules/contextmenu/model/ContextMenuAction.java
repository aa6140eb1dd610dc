/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.modules.contextmenu.model;

/**
 * Run when the user picks a context menu item.
 */
public interface ContextMenuAction {

    /**
     * @param paths  Files the menu was shown for
     * @param window Native window the menu was shown in, or null
     */
    void onSelection(String[] paths, Object window);

    default void onSelection(final String[] paths) {
        this.onSelection(paths, null);
    }
}
