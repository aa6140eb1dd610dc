/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Bookmark editor in a window of its own.
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.core.Host;

public class BookmarkContainerController extends BookmarkController {

    public BookmarkContainerController(final Host bookmark) {
        super(bookmark);
    }
}
