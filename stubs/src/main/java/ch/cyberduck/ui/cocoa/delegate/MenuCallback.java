/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.ui.cocoa.delegate;

import ch.cyberduck.binding.application.NSMenuItem;

/**
 * Told which menu item a person chose
 */
public interface MenuCallback {
    void selected(NSMenuItem item);
}
