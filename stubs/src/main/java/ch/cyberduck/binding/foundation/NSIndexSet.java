/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import org.rococoa.cocoa.foundation.NSUInteger;

public abstract class NSIndexSet extends NSObject {
    /**
     * Not found marker, the largest signed value
     */
    public static final NSUInteger NSNotFound = new NSUInteger(Long.MAX_VALUE);
}
