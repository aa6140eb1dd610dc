/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rococoa.ObjCObjectByReference;

/**
 * A script for the host's scripting; the headless host has no scriptable applications, so executing
 * answers no result. The host keeps the scripts it was given to run (see {@link #executed()}).
 */
public class NSAppleScript extends NSObject {
    private static final List<String> executed = new CopyOnWriteArrayList<>();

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
        executed.add(source);
        // The error is never set here; Foundation sets it whenever it returns null.
        return null;
    }

    /**
     * @return Sources of the scripts run, oldest first
     */
    public static List<String> executed() {
        return new ArrayList<>(executed);
    }

    @Override
    public String toString() {
        return source;
    }
}
