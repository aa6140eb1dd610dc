/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import java.util.Collections;
import java.util.Iterator;

public class NSEnumerator extends NSObject {
    private final Iterator<? extends NSObject> iterator;

    protected NSEnumerator() {
        this(Collections.emptyIterator());
    }

    NSEnumerator(final Iterator<? extends NSObject> iterator) {
        this.iterator = iterator;
    }

    /**
     * @return Next object or null after the last
     */
    public NSObject nextObject() {
        return iterator.hasNext() ? iterator.next() : null;
    }
}
