/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * The workspace of the headless host: it has its own notification centre; there is no file
 * browser or other application to open things with, so requests are logged, kept in what the
 * person at the screen was shown (selectedFiles, openedItems) and answered by whether there is
 * something to open.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSNotificationCenter;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSURL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NSWorkspace extends NSObject {
    private static final Logger log = LogManager.getLogger(NSWorkspace.class.getName());

    private static final NSWorkspace shared = new NSWorkspace();

    private final NSNotificationCenter center = new NSNotificationCenter();

    /**
     * Paths shown selected in a file browser window, oldest first
     */
    private final List<String> selected = new CopyOnWriteArrayList<>();
    /**
     * Files and URLs opened in their application, oldest first
     */
    private final List<String> opened = new CopyOnWriteArrayList<>();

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
        if(null == url) {
            return false;
        }
        // The URL is only recorded here; AppKit hands it to the application registered for its
        // scheme.
        opened.add(url.toString());
        return true;
    }

    /**
     * Open a file in the application for its type
     *
     * @return False when there is no such file
     */
    public boolean openFile(final String path) {
        log.info("Open file {}", path);
        if(null == path || !new File(path).exists()) {
            return false;
        }
        opened.add(path);
        return true;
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
        final String shown = null == path ? rootFullPath : path;
        if(null == shown || !new File(shown).exists()) {
            return false;
        }
        selected.add(shown);
        return true;
    }

    /**
     * @return Paths shown in a file browser window so far, oldest first
     */
    public List<String> selectedFiles() {
        return new ArrayList<>(selected);
    }

    /**
     * @return Files and URLs opened so far, oldest first
     */
    public List<String> openedItems() {
        return new ArrayList<>(opened);
    }

    public void noteFileSystemChanged(final String path) {
        // Only logged here; AppKit's workspace passes the change on so file browsers refresh.
        log.debug("File system changed at {}", path);
    }
}
