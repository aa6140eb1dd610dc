/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSWindow;
import ch.cyberduck.binding.application.SheetCallback;

/**
 * Shows an alert or sheet window; the callback gets the option of the button chosen
 */
public interface AlertRunner {
    void alert(NSWindow sheet, SheetCallback callback);
}
