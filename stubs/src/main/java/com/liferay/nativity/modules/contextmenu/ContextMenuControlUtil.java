/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.modules.contextmenu;

import com.liferay.nativity.control.NativityControl;

public class ContextMenuControlUtil {

    /**
     * Serve the callback's context menus through the control's messages.
     */
    public static ContextMenuControl getContextMenuControl(final NativityControl control, final ContextMenuControlCallback callback) {
        // Unlike the library, which picks a control for the host system here, this stub always
        // builds the message-based one.
        return new ContextMenuControl(control, callback);
    }
}
