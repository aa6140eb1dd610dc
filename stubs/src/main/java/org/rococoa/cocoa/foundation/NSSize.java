/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package org.rococoa.cocoa.foundation;

public class NSSize {
    public final double width;
    public final double height;

    public NSSize(final double width, final double height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return String.format("{%s, %s}", width, height);
    }
}
