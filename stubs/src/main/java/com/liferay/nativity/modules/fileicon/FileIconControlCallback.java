/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.modules.fileicon;

/**
 * Supplies the badge of a file.
 */
public interface FileIconControlCallback {

    /**
     * @return Id of a registered icon, or -1 for none
     */
    int getIconForFile(String path);
}
