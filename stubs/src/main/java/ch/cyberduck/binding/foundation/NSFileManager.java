/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import java.nio.file.Paths;

public class NSFileManager extends NSObject {
    private static final NSFileManager shared = new NSFileManager();

    protected NSFileManager() {
    }

    public static NSFileManager defaultManager() {
        return shared;
    }

    /**
     * @return Name of the file as shown to a person, the last path component
     */
    public String displayNameAtPath(final String path) {
        // Keeps extensions Foundation may hide.
        final java.nio.file.Path name = Paths.get(path).getFileName();
        return null == name ? path : name.toString();
    }
}
