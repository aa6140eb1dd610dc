/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import org.rococoa.cocoa.foundation.NSUInteger;

public class NSRange {
    private final long location;
    private final long length;

    public NSRange(final long location, final long length) {
        this.location = location;
        this.length = length;
    }

    public static NSRange NSMakeRange(final NSUInteger location, final NSUInteger length) {
        return new NSRange(location.longValue(), length.longValue());
    }

    public long getLocation() {
        return location;
    }

    public long getLength() {
        return length;
    }

    public long getEndLocation() {
        return location + length;
    }

    @Override
    public String toString() {
        return String.format("{%d, %d}", location, length);
    }
}
