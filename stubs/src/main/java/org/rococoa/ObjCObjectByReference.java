/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * An out parameter the host would fill with an object (e.g. an error); the headless host leaves it empty.
 */
package org.rococoa;

public class ObjCObjectByReference {
    public ObjCObjectByReference() {
    }
}
