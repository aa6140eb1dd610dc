/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSStatusBar extends NSObject {
    /**
     * Length of a status item as wide as the menu bar is high
     */
    public static final double NSSquareStatusItemLength = -2d;
    public static final double NSVariableStatusItemLength = -1d;

    private static final NSStatusBar system = new NSStatusBar();

    /**
     * Items are never removed here; AppKit's removeStatusItem: takes one out.
     */
    private final List<NSStatusItem> items = new CopyOnWriteArrayList<>();

    protected NSStatusBar() {
    }

    public static NSStatusBar systemStatusBar() {
        return system;
    }

    public NSStatusItem statusItemWithLength(final double length) {
        final NSStatusItem item = new NSStatusItem(length);
        items.add(item);
        return item;
    }

    /**
     * @return Items shown in the menu bar, in the order they were added
     */
    public List<NSStatusItem> items() {
        return java.util.Collections.unmodifiableList(items);
    }
}
