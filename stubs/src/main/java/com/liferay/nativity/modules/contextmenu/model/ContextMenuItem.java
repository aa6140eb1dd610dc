/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.modules.contextmenu.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A context menu entry: title, enabled state, help text, icon, the action run on selection and
 * the child entries of its submenu. Each item has a unique id by which a selection names it.
 */
public class ContextMenuItem {
    /**
     * Title of the separator items added by {@link #addSeparator()}.
     */
    public static final String SEPARATOR = "_SEPARATOR_";

    private final String id = UUID.randomUUID().toString();
    private final List<ContextMenuItem> children = new ArrayList<>();
    private String title;
    private boolean enabled = true;
    private String helpText;
    private String iconPath;
    private ContextMenuAction action;

    public ContextMenuItem(final String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(final String helpText) {
        this.helpText = helpText;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(final String iconPath) {
        this.iconPath = iconPath;
    }

    public ContextMenuAction getContextMenuAction() {
        return action;
    }

    public void setContextMenuAction(final ContextMenuAction action) {
        this.action = action;
    }

    public void addContextMenuItem(final ContextMenuItem item) {
        children.add(item);
    }

    public void addSeparator() {
        children.add(new ContextMenuItem(SEPARATOR));
    }

    /**
     * @return Child entries in order, separators included
     */
    public List<ContextMenuItem> getContextMenuItems() {
        return Collections.unmodifiableList(children);
    }

    /**
     * @return This item and all items below it
     */
    public List<ContextMenuItem> getAllContextMenuItems() {
        final List<ContextMenuItem> all = new ArrayList<>();
        all.add(this);
        for(ContextMenuItem child : children) {
            all.addAll(child.getAllContextMenuItems());
        }
        return all;
    }

    @Override
    public String toString() {
        return "ContextMenuItem{title='" + title + "', enabled=" + enabled + ", children=" + children + '}';
    }
}
