/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

public class NSMutableDictionary extends NSDictionary {

    protected NSMutableDictionary() {
        super();
    }

    public static NSMutableDictionary dictionary() {
        return new NSMutableDictionary();
    }

    public void setObjectForKey(final NSObject value, final String key) {
        // Accepts null; Foundation raises.
        entries.put(key, value);
    }
}
