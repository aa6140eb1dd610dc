/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.modules.fileicon;

import com.liferay.nativity.control.MessageListener;
import com.liferay.nativity.control.NativityControl;
import com.liferay.nativity.control.NativityMessage;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * File badges. The extension asks with {@value #GET_FILE_ICON_ID} and a path as value; the reply,
 * with the same command, holds the icon id from the callback. Enabling icons, registering icons
 * and refreshing badges are messages sent to the extension through the control.
 */
public class FileIconControl {

    public static final String GET_FILE_ICON_ID = "getFileIconId";
    public static final String ENABLE_FILE_ICONS = "enableFileIcons";
    public static final String REGISTER_ICON = "registerIconWithId";
    public static final String REFRESH_ICONS = "refreshIcons";

    private final NativityControl control;
    private final FileIconControlCallback callback;

    public FileIconControl(final NativityControl control, final FileIconControlCallback callback) {
        this.control = control;
        this.callback = callback;
        control.registerMessageListener(new MessageListener(GET_FILE_ICON_ID) {
            @Override
            public NativityMessage onMessage(final NativityMessage message) {
                Object value = message.getValue();
                if(value instanceof Collection && !((Collection<?>) value).isEmpty()) {
                    value = ((Collection<?>) value).iterator().next();
                }
                if(null == value) {
                    return new NativityMessage(GET_FILE_ICON_ID, -1);
                }
                return new NativityMessage(GET_FILE_ICON_ID, getIconForFile(value.toString()));
            }
        });
    }

    public int getIconForFile(final String path) {
        return callback.getIconForFile(path);
    }

    public void enableFileIcons() {
        control.sendMessage(new NativityMessage(ENABLE_FILE_ICONS, true));
    }

    /**
     * @param path  Icon image
     * @param label Description of the badge
     * @param id    Id that {@link FileIconControlCallback#getIconForFile(String)} answers with
     */
    public void registerIconWithId(final String path, final String label, final String id) {
        final Map<String, Object> value = new LinkedHashMap<>();
        value.put("path", path);
        value.put("label", label);
        value.put("iconId", id);
        control.sendMessage(new NativityMessage(REGISTER_ICON, value));
    }

    /**
     * Tell the extension to ask again for the badges of these files.
     */
    public void refreshIcons(final String[] paths) {
        control.sendMessage(new NativityMessage(REFRESH_ICONS, Arrays.asList(paths)));
    }
}
