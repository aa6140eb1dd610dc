/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package org.rococoa.cocoa.foundation;

public class NSUInteger extends Number {
    private final long value;

    public NSUInteger(final long value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof NSUInteger)) {
            return false;
        }
        return value == ((NSUInteger) o).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
