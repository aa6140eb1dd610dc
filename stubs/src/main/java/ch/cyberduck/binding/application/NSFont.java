/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

public class NSFont extends NSObject {
    private final String name;
    private final double size;

    protected NSFont() {
        this(null, 0d);
    }

    private NSFont(final String name, final double size) {
        this.name = name;
        this.size = size;
    }

    /**
     * @return Point size of the standard system font
     */
    public static double systemFontSize() {
        return 13d;
    }

    /**
     * @return Point size of the small system font
     */
    public static double smallSystemFontSize() {
        return 11d;
    }

    public static NSFont monospacedDigitSystemFontOfSize(final double size) {
        return new NSFont("monospacedDigitSystemFont", size);
    }

    public static NSFont menuFontOfSize(final double size) {
        return new NSFont("menuFont", size);
    }

    @Override
    public String toString() {
        return String.format("%s %spt", name, size);
    }
}
