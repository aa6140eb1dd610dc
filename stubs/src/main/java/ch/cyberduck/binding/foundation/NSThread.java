/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

public abstract class NSThread extends NSObject {

    /**
     * @return True on the thread running the host main loop (or, with no loop running, the main thread)
     */
    public static boolean isMainThread() {
        return NSRunLoop.isMainThread();
    }
}
