/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

public class NSAttributedString extends NSObject {
    protected final StringBuilder string;
    protected final NSDictionary attributes;

    protected NSAttributedString() {
        this("", null);
    }

    protected NSAttributedString(final String string, final NSDictionary attributes) {
        // A null string becomes empty here, where Foundation raises an exception for nil.
        this.string = new StringBuilder(null == string ? "" : string);
        this.attributes = attributes;
    }

    public static NSAttributedString attributedStringWithAttributes(final String string, final NSDictionary attributes) {
        return new NSAttributedString(string, attributes);
    }

    public String string() {
        return string.toString();
    }

    @Override
    public String toString() {
        return string.toString();
    }
}
