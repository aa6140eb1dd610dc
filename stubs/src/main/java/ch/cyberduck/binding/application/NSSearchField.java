/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

public class NSSearchField extends NSTextField {
    protected NSSearchField() {
    }
}
