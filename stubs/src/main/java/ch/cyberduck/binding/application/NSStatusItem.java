/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * An item in the menu bar: a button shown in the (always visible) menu bar window, and a menu. A
 * person's click on the button opens the menu (NSMenu#open).
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

public class NSStatusItem extends NSObject {
    /**
     * Kept but never read, whereas AppKit sizes the item by it.
     */
    private final double length;
    private final NSButton button = new NSButton();
    private volatile NSMenu menu;

    protected NSStatusItem() {
        this(NSStatusBar.NSVariableStatusItemLength);
    }

    NSStatusItem(final double length) {
        this.length = length;
        final NSWindow bar = new NSWindow();
        bar.setVisible(true);
        bar.contentView().addSubview(button);
    }

    public NSButton button() {
        return button;
    }

    public void setMenu(final NSMenu menu) {
        this.menu = menu;
    }

    public NSMenu menu() {
        return menu;
    }
}
