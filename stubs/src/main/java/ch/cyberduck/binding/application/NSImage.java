/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

public class NSImage extends NSObject {
    private final String name;
    private volatile boolean template;

    protected NSImage() {
        this(null);
    }

    private NSImage(final String name) {
        this.name = name;
    }

    /**
     * Any name gives an image here, while AppKit returns nil for an unknown name.
     */
    public static NSImage imageNamed(final String name) {
        return new NSImage(name);
    }

    public String name() {
        return name;
    }

    public void setTemplate(final boolean template) {
        this.template = template;
    }

    @Override
    public String toString() {
        return String.format("NSImage{%s}", name);
    }
}
