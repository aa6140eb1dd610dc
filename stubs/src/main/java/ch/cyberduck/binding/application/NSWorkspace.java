/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * The workspace of the headless host: it has its own notification centre; there is no file
 * browser or other application to open things with, so requests are logged and answered by
 * whether there is something to open.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSNotificationCenter;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSURL;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NSWorkspace extends NSObject {
    private static final Logger log = LogManager.getLogger(NSWorkspace.class.getName());

    private static final NSWorkspace shared = new NSWorkspace();

    private final NSNotificationCenter center = new NSNotificationCenter();

    protected NSWorkspace() {
    }

    public static NSWorkspace sharedWorkspace() {
        return shared;
    }

    public NSNotificationCenter notificationCenter() {
        return center;
    }

    /**
     * @return True when the URL was handed on
     */
    public boolean openURL(final NSURL url) {
        log.info("Open URL {}", url);
        return null != url;
    }

    /**
     * Reveal a file in the file browser
     *
     * @param path         File to select
     * @param rootFullPath Folder to show it in or null
     * @return False when there is no such file
     */
    public boolean selectFile(final String path, final String rootFullPath) {
        log.info("Select file {} in {}", path, rootFullPath);
        return null != path && new File(path).exists();
    }

    public void noteFileSystemChanged(final String path) {
        log.debug("File system changed at {}", path);
    }
}
