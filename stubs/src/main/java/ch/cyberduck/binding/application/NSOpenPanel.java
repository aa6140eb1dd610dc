/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Run modally, the person at the screen answers as for an alert (NSAlert#setAnswer): with the
 * default button the panel's own selection is taken: the file given, else the directory when
 * directories may be chosen; with no selection the panel is cancelled.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSURL;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.rococoa.cocoa.foundation.NSInteger;

public class NSOpenPanel extends NSWindow {
    public static final int NSModalResponseCancel = 0;
    public static final int NSModalResponseOK = 1;

    private volatile boolean canChooseFiles = true;
    private volatile boolean canChooseDirectories;
    /**
     * These three flags are kept but never read, whereas AppKit uses them to shape what the panel
     * offers.
     */
    private volatile boolean allowsMultipleSelection;
    private volatile boolean canCreateDirectories;
    private volatile boolean showsHiddenFiles;
    private volatile NSURL directoryURL;
    private volatile String prompt;
    private volatile String message;
    private volatile NSArray selection = NSArray.array();

    protected NSOpenPanel() {
    }

    public static NSOpenPanel openPanel() {
        return new NSOpenPanel();
    }

    public void setCanChooseFiles(final boolean flag) {
        this.canChooseFiles = flag;
    }

    public void setCanChooseDirectories(final boolean flag) {
        this.canChooseDirectories = flag;
    }

    public void setAllowsMultipleSelection(final boolean flag) {
        this.allowsMultipleSelection = flag;
    }

    public void setCanCreateDirectories(final boolean flag) {
        this.canCreateDirectories = flag;
    }

    public void setShowsHiddenFiles(final boolean flag) {
        this.showsHiddenFiles = flag;
    }

    public void setDirectoryURL(final NSURL url) {
        this.directoryURL = url;
    }

    public void setPrompt(final String prompt) {
        this.prompt = prompt;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * @param directory Folder shown first
     * @param file      File selected first or empty
     * @return NSModalResponseOK with a selection, else NSModalResponseCancel
     */
    public NSInteger runModal(final String directory, final String file) {
        this.setVisible(true);
        try {
            if(SheetCallback.DEFAULT_OPTION != NSAlert.answer(this)) {
                return new NSInteger(NSModalResponseCancel);
            }
            final File folder = new File(StringUtils.defaultString(directory,
                    null == directoryURL ? System.getProperty("user.home") : directoryURL.path()));
            File chosen = null;
            if(StringUtils.isNotBlank(file) && canChooseFiles && new File(folder, file).exists()) {
                chosen = new File(folder, file);
            }
            else if(canChooseDirectories && folder.isDirectory()) {
                chosen = folder;
            }
            if(null == chosen) {
                return new NSInteger(NSModalResponseCancel);
            }
            // At most one URL is ever chosen, even when multiple selection is allowed, unlike
            // AppKit.
            selection = NSArray.arrayWithObject(NSURL.fileURLWithPath(chosen.getAbsolutePath()));
            return new NSInteger(NSModalResponseOK);
        }
        finally {
            this.setVisible(false);
        }
    }

    /**
     * @return Chosen files
     */
    public NSArray URLs() {
        return selection;
    }

    @Override
    public String toString() {
        return String.format("NSOpenPanel{message=%s, directory=%s}", message, directoryURL);
    }
}
