/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.control.win;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WindowsNativityUtil {
    private static final Logger log = LogManager.getLogger(WindowsNativityUtil.class.getName());

    /**
     * Tell Windows Explorer that the folder changed. There is no Explorer on this host, so this only
     * logs.
     */
    public static void refreshExplorer(final String path) {
        log.debug("Refresh Explorer for {}", path);
    }
}
