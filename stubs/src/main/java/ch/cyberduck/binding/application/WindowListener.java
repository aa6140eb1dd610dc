/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import org.rococoa.cocoa.foundation.NSSize;

public interface WindowListener {
    void windowDidResize(NSSize size);
}
