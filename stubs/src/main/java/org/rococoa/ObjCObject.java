/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package org.rococoa;

public interface ObjCObject {
    ID id();
}
