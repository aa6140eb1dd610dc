/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

/**
 * Functions of the host's core foundation library
 */
public interface FoundationKitFunctions {
    FoundationKitFunctions library = new FoundationKitFunctions() {
        @Override
        public void CFRelease(final CFStringRef ref) {
            // Memory of headless references is managed by the Java runtime
        }
    };

    void CFRelease(CFStringRef ref);
}
