/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

/**
 * Keeps only a name and no colour components, unlike AppKit.
 */
public class NSColor extends NSObject {
    private static final NSColor secondaryLabelColor = new NSColor("secondaryLabelColor");

    private final String name;

    protected NSColor() {
        this(null);
    }

    private NSColor(final String name) {
        this.name = name;
    }

    public static NSColor secondaryLabelColor() {
        return secondaryLabelColor;
    }

    @Override
    public String toString() {
        return name;
    }
}
