/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.modules.fileicon;

import com.liferay.nativity.control.NativityControl;

public class FileIconControlUtil {

    /**
     * Serve the callback's badges through the control's messages.
     */
    public static FileIconControl getFileIconControl(final NativityControl control, final FileIconControlCallback callback) {
        return new FileIconControl(control, callback);
    }
}
