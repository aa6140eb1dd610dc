/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package org.rococoa.cocoa.foundation;

public class NSUInteger extends NSIntegerValue {

    public NSUInteger(final long value) {
        super(value);
    }
}
