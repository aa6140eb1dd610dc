/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.regex.Pattern;

/**
 * Accepts everything.
 */
public class NullFilter<E> implements Filter<E> {

    @Override
    public boolean accept(final E file) {
        return true;
    }

    @Override
    public Pattern toPattern() {
        return Pattern.compile(".*");
    }
}
