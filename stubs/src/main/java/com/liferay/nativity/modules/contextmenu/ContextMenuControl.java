/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.modules.contextmenu;

import com.liferay.nativity.control.MessageListener;
import com.liferay.nativity.control.NativityControl;
import com.liferay.nativity.control.NativityMessage;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuAction;
import com.liferay.nativity.modules.contextmenu.model.ContextMenuItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves context menus to the extension through the control's messages:
 * <ul>
 * <li>{@value #GET_CONTEXT_MENU_ITEMS} with the selected paths (a list of strings) as value: the
 * reply, with the same command, holds the menu from the callback as a list of maps with keys
 * "uuid", "title", "enabled", "helpText", "iconPath" and "contextMenuItems" (the children).</li>
 * <li>{@value #FIRE_CONTEXT_MENU_ACTION} with a map value {"uuid": id of an item served before,
 * "files": list of paths, "window": optional native window}: runs the item's action.</li>
 * </ul>
 */
public class ContextMenuControl {
    private static final Logger log = LogManager.getLogger(ContextMenuControl.class.getName());

    public static final String GET_CONTEXT_MENU_ITEMS = "getContextMenuList";
    public static final String FIRE_CONTEXT_MENU_ACTION = "contextMenuSelected";

    private final NativityControl control;
    private final ContextMenuControlCallback callback;
    /**
     * Items of the menus served, by id; replaced with each menu request.
     */
    private final Map<String, ContextMenuItem> served = new ConcurrentHashMap<>();

    public ContextMenuControl(final NativityControl control, final ContextMenuControlCallback callback) {
        this.control = control;
        this.callback = callback;
        control.registerMessageListener(new MessageListener(GET_CONTEXT_MENU_ITEMS) {
            @Override
            public NativityMessage onMessage(final NativityMessage message) {
                final List<Map<String, Object>> items = new ArrayList<>();
                for(ContextMenuItem item : getContextMenuItems(toPaths(message.getValue()))) {
                    items.add(serialize(item));
                }
                return new NativityMessage(GET_CONTEXT_MENU_ITEMS, items);
            }
        });
        control.registerMessageListener(new MessageListener(FIRE_CONTEXT_MENU_ACTION) {
            @Override
            public NativityMessage onMessage(final NativityMessage message) {
                if(!(message.getValue() instanceof Map)) {
                    log.warn("Ignore selection without item in {}", message);
                    return null;
                }
                final Map<?, ?> value = (Map<?, ?>) message.getValue();
                fireContextMenuAction(String.valueOf(value.get("uuid")), toPaths(value.get("files")), value.get("window"));
                return null;
            }
        });
    }

    /**
     * Ask the callback for the menu of the paths and remember its items for a later selection.
     */
    public List<ContextMenuItem> getContextMenuItems(final String[] paths) {
        final List<ContextMenuItem> items = callback.getContextMenuItems(paths);
        served.clear();
        if(null == items) {
            return Collections.emptyList();
        }
        for(ContextMenuItem item : items) {
            for(ContextMenuItem child : item.getAllContextMenuItems()) {
                served.put(child.getId(), child);
            }
        }
        return items;
    }

    /**
     * Run the action of a served item.
     *
     * @return False when no served item has that id or the item has no action or is disabled
     */
    public boolean fireContextMenuAction(final String id, final String[] paths, final Object window) {
        final ContextMenuItem item = served.get(id);
        if(null == item) {
            log.warn("No menu item with id {}", id);
            return false;
        }
        final ContextMenuAction action = item.getContextMenuAction();
        if(null == action || !item.getEnabled()) {
            log.warn("No action for menu item {}", item);
            return false;
        }
        action.onSelection(paths, window);
        return true;
    }

    private static Map<String, Object> serialize(final ContextMenuItem item) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("uuid", item.getId());
        map.put("title", item.getTitle());
        map.put("enabled", item.getEnabled());
        map.put("helpText", item.getHelpText());
        map.put("iconPath", item.getIconPath());
        final List<Map<String, Object>> children = new ArrayList<>();
        for(ContextMenuItem child : item.getContextMenuItems()) {
            children.add(serialize(child));
        }
        map.put("contextMenuItems", children);
        return map;
    }

    static String[] toPaths(final Object value) {
        if(null == value) {
            return new String[0];
        }
        if(value instanceof String[]) {
            return (String[]) value;
        }
        if(value instanceof Collection) {
            return ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new);
        }
        return new String[]{value.toString()};
    }

    @Override
    public String toString() {
        return "ContextMenuControl{control=" + control + '}';
    }
}
