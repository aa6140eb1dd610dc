/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package org.rococoa.cocoa.foundation;

/**
 * Integer value passed to and from the host; values are equal only within the same type.
 */
public abstract class NSIntegerValue extends Number {
    private final long value;

    protected NSIntegerValue(final long value) {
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
        if(null == o || this.getClass() != o.getClass()) {
            return false;
        }
        return value == ((NSIntegerValue) o).value;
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
