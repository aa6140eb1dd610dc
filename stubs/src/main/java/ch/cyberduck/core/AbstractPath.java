/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.EnumSet;

/**
 * Common base of remote paths: the kind of a file given as a set of types.
 */
public abstract class AbstractPath {

    /**
     * decrypted comes first: its badge id (1 shifted by its ordinal) stays apart from the overlay badge ids (2
     * shifted by the badge ordinal)
     */
    public enum Type {
        decrypted,
        file,
        directory,
        symboliclink,
        volume,
        placeholder,
        encrypted,
        vault,
        shared;
    }

    public abstract String getAbsolute();

    public abstract String getName();

    public abstract EnumSet<Type> getType();

    public abstract char getDelimiter();
}
