/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import org.rococoa.ObjCObjectByReference;

/**
 * A script for the host's scripting; the headless host has no scriptable applications, so executing
 * answers no result.
 */
public class NSAppleScript extends NSObject {
    private final String source;

    protected NSAppleScript() {
        this(null);
    }

    private NSAppleScript(final String source) {
        this.source = source;
    }

    public static NSAppleScript createWithSource(final String source) {
        return new NSAppleScript(source);
    }

    /**
     * @return Result of the script, null as no application answers
     */
    public NSAppleEventDescriptor executeAndReturnError(final ObjCObjectByReference error) {
        return null;
    }

    @Override
    public String toString() {
        return source;
    }
}
