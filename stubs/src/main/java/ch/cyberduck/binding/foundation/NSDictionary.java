/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary extends NSObject {
    protected final Map<String, NSObject> entries;

    protected NSDictionary() {
        this(new LinkedHashMap<>());
    }

    protected NSDictionary(final Map<String, NSObject> entries) {
        this.entries = entries;
    }

    public static NSDictionary dictionary() {
        return new NSDictionary();
    }

    /**
     * @param objects Values in the order of the keys
     * @param keys    Keys
     */
    public static NSDictionary dictionaryWithObjectsForKeys(final NSArray objects, final NSArray keys) {
        final Map<String, NSObject> map = new LinkedHashMap<>();
        // Unequal counts stop at the shorter array; Foundation raises instead.
        for(int i = 0; i < keys.objects.size() && i < objects.objects.size(); i++) {
            map.put(keys.objects.get(i).toString(), objects.objects.get(i));
        }
        return new NSDictionary(map);
    }

    /**
     * @return Value for key or null
     */
    public NSObject objectForKey(final String key) {
        return entries.get(key);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
