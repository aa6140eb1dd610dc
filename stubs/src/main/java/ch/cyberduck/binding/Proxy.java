/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding;

import org.rococoa.ID;
import org.rococoa.ObjCObject;
import org.rococoa.Rococoa;

/**
 * A Java object the host can send messages to by its id
 */
public class Proxy implements ObjCObject {
    private volatile ID id;

    @Override
    public ID id() {
        if(null == id) {
            synchronized(this) {
                if(null == id) {
                    id = Rococoa.proxy(this).id();
                }
            }
        }
        return id;
    }
}
