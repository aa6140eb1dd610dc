/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.unicode;

/**
 * Unicode normalization form of strings
 */
public interface UnicodeNormalizer {
    CharSequence normalize(CharSequence name);
}
