/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

/**
 * Reference to a host array
 */
public class CFArrayRef {
    private CFArrayRef() {
    }
}
