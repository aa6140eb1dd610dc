/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import org.rococoa.Rococoa;

/**
 * A binding: its data is the base-64 text it was initialized with, which reads back.
 */
public abstract class NSData extends NSObject {

    public static NSData dataWithBase64EncodedString(final String base64String) {
        return Rococoa.create(NSData.class).initWithBase64Encoding(base64String);
    }

    public abstract NSData initWithBase64Encoding(String base64String);

    public abstract String base64Encoding();
}
