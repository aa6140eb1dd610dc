/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

/**
 * Alignment and line-break mode are fixed at creation here, unlike AppKit's mutable paragraph
 * style, which has setters for them.
 */
public class NSMutableParagraphStyle extends NSObject {
    public static final int NSTextAlignmentLeft = 0;
    public static final int NSLineBreakByTruncatingMiddle = 5;

    private final int alignment;
    private final int lineBreakMode;

    protected NSMutableParagraphStyle() {
        this(NSTextAlignmentLeft, 0);
    }

    private NSMutableParagraphStyle(final int alignment, final int lineBreakMode) {
        this.alignment = alignment;
        this.lineBreakMode = lineBreakMode;
    }

    public static NSMutableParagraphStyle paragraphStyle(final int alignment, final int lineBreakMode) {
        return new NSMutableParagraphStyle(alignment, lineBreakMode);
    }

    @Override
    public String toString() {
        return String.format("NSParagraphStyle{alignment=%d, lineBreakMode=%d}", alignment, lineBreakMode);
    }
}
