/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.ObjCObject;
import org.rococoa.Rococoa;
import org.rococoa.Selector;

public abstract class NSObject implements ObjCObject {

    /**
     * Names this object on the host side
     */
    private final ID id = Rococoa.bind(this);

    @Override
    public ID id() {
        return id;
    }

    public boolean respondsToSelector(final Selector selector) {
        return Foundation.send(id, "respondsToSelector:", boolean.class, selector);
    }

    public String description() {
        return this.toString();
    }
}
