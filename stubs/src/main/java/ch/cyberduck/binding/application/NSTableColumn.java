/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

public class NSTableColumn extends NSObject {
    private volatile String identifier;

    protected NSTableColumn() {
    }

    public String identifier() {
        return identifier;
    }

    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }
}
