/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package org.rococoa.cocoa.foundation;

public class NSInteger extends NSIntegerValue {

    public NSInteger(final long value) {
        super(value);
    }
}
