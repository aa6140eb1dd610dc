/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Comparator;

/**
 * Makes no assumption about order: all items compare equal, so a search through a listing never stops early.
 */
public class NullComparator<T> implements Comparator<T> {

    @Override
    public int compare(final T o1, final T o2) {
        return 0;
    }
}
