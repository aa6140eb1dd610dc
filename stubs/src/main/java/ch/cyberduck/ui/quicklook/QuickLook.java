/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * The preview panel of the host: it shows the files selected.
 */
package ch.cyberduck.ui.quicklook;

import ch.cyberduck.core.Local;

import java.util.List;

public interface QuickLook {
    /**
     * @param files Files to preview
     */
    void select(List<Local> files);

    /**
     * Show the preview
     */
    void open();
}
