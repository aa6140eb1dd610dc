/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.formatter;

/**
 * Formatter of byte counts for display
 */
public final class SizeFormatterFactory {

    private SizeFormatterFactory() {
    }

    public static SizeFormatter get() {
        return new BinarySizeFormatter();
    }
}
