/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.text;

import java.util.Comparator;

/**
 * Orders ignoring case first, then by case
 */
public class DefaultLexicographicOrderComparator implements Comparator<String> {

    @Override
    public int compare(final String o1, final String o2) {
        final int c = String.CASE_INSENSITIVE_ORDER.compare(o1, o2);
        if(c != 0) {
            return c;
        }
        return o1.compareTo(o2);
    }
}
