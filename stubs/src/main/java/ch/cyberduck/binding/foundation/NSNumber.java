/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import org.rococoa.cocoa.foundation.NSInteger;

public class NSNumber extends NSObject {
    private final Number value;

    protected NSNumber() {
        this(0);
    }

    private NSNumber(final Number value) {
        this.value = value;
    }

    public static NSNumber numberWithInt(final int value) {
        return new NSNumber(value);
    }

    public static NSNumber numberWithLong(final long value) {
        return new NSNumber(value);
    }

    public static NSNumber numberWithDouble(final double value) {
        return new NSNumber(value);
    }

    public static NSNumber numberWithBoolean(final boolean value) {
        return new NSNumber(value ? 1 : 0);
    }

    public boolean boolValue() {
        return value.doubleValue() != 0d;
    }

    public long longLongValue() {
        return value.longValue();
    }

    public NSInteger integerValue() {
        return new NSInteger(value.longValue());
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof NSNumber)) {
            return false;
        }
        return value.doubleValue() == ((NSNumber) o).value.doubleValue();
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value.doubleValue());
    }

    @Override
    public String toString() {
        // Uses Java formatting, so a double 1 prints as 1.0 here, where Foundation's description
        // prints 1.
        return value.toString();
    }
}
