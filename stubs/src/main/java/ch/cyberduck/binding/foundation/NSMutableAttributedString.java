/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

public class NSMutableAttributedString extends NSAttributedString {

    protected NSMutableAttributedString() {
        super();
    }

    private NSMutableAttributedString(final String string) {
        super(string, null);
    }

    public static NSMutableAttributedString create(final String string) {
        return new NSMutableAttributedString(string);
    }

    public void appendAttributedString(final NSAttributedString attributed) {
        // Appends only the text; Foundation also keeps the appended string's attributes.
        string.append(attributed.string());
    }
}
