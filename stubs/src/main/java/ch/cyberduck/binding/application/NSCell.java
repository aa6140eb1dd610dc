/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

public abstract class NSCell extends NSObject {
    public static final int NSMixedState = -1;
    public static final int NSOffState = 0;
    public static final int NSOnState = 1;
}
