/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

/**
 * Reference to a host string
 */
public class CFStringRef {
    private final String value;

    private CFStringRef(final String value) {
        this.value = value;
    }

    public static CFStringRef toCFString(final String value) {
        return new CFStringRef(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
