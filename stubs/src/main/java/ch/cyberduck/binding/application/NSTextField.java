/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

public class NSTextField extends NSControl {
    private volatile boolean editable = true;
    private volatile boolean selectable = true;

    protected NSTextField() {
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    public void setSelectable(final boolean selectable) {
        this.selectable = selectable;
    }
}
