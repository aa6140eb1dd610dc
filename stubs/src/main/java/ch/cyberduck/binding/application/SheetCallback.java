/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

/**
 * Gets the button a person chose to close an alert or sheet: 1 for the first (default) button, 0
 * for the second (alternate) and -1 for the third (other, cancel).
 */
public interface SheetCallback {
    int DEFAULT_OPTION = 1;
    int ALTERNATE_OPTION = 0;
    int CANCEL_OPTION = -1;

    void callback(int returncode);
}
