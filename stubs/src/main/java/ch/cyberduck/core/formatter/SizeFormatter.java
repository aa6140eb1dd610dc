/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.formatter;

/**
 * Byte counts for display
 */
public interface SizeFormatter {
    String format(long size);
}
