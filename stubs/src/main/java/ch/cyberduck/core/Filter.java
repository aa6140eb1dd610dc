/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.regex.Pattern;

public interface Filter<E> {

    /**
     * @return True to include the file
     */
    boolean accept(E file);

    /**
     * @return Pattern of the accepted names or null if the filter is not a pattern
     */
    default Pattern toPattern() {
        return null;
    }
}
