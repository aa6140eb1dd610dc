/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

public class NSString extends NSObject {
    private final String value;

    protected NSString() {
        this(null);
    }

    private NSString(final String value) {
        this.value = value;
    }

    /**
     * A null string gives an NSString holding null here, unlike Foundation, which raises an
     * exception on nil.
     */
    public static NSString stringWithString(final String string) {
        return new NSString(string);
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof NSString)) {
            return false;
        }
        return java.util.Objects.equals(value, ((NSString) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
