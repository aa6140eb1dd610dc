/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Keeps the data written per type; what was copied reads back.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rococoa.ID;
import org.rococoa.cocoa.foundation.NSInteger;

public class NSPasteboard extends NSObject {
    /**
     * One per process, unlike the general pasteboard, which all applications share.
     */
    private static final NSPasteboard general = new NSPasteboard();

    private final Map<String, String> contents = new ConcurrentHashMap<>();
    private volatile long changeCount;

    protected NSPasteboard() {
    }

    public static NSPasteboard generalPasteboard() {
        return general;
    }

    /**
     * Clear the pasteboard and declare the types that follow
     *
     * @return New change count
     */
    public synchronized NSInteger declareTypes(final NSArray types, final ID owner) {
        contents.clear();
        return new NSInteger(++changeCount);
    }

    /**
     * @return False when no string was given
     */
    public boolean setStringForType(final String string, final String type) {
        if(null == string) {
            return false;
        }
        contents.put(type, string);
        return true;
    }

    public String stringForType(final String type) {
        return contents.get(type);
    }
}
