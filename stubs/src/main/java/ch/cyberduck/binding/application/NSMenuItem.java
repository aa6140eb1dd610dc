/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A menu item keeps its title, target, action, state, represented object and submenu. A click
 * (performAction) calls the target's method named by the action with the item.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSAttributedString;
import ch.cyberduck.binding.foundation.NSObject;

import org.rococoa.ID;
import org.rococoa.Selector;

public class NSMenuItem extends NSObject {
    private volatile String title;
    private volatile NSAttributedString attributedTitle;
    private volatile Selector action;
    private volatile ID target;
    private volatile String keyEquivalent;
    private volatile String representedObject;
    private volatile int state = NSCell.NSOffState;
    private volatile boolean enabled = true;
    private volatile NSImage image;
    private volatile NSImage onStateImage;
    private volatile NSImage offStateImage;
    private volatile NSImage mixedStateImage;
    private volatile NSMenu submenu;
    private volatile NSView view;
    private volatile String toolTip;
    private volatile boolean separator;
    volatile NSMenu menu;

    protected NSMenuItem() {
    }

    public static NSMenuItem itemWithTitle(final String title, final Selector action, final String keyEquivalent) {
        final NSMenuItem item = new NSMenuItem();
        item.title = title;
        item.action = action;
        item.keyEquivalent = keyEquivalent;
        return item;
    }

    public static NSMenuItem separatorItem() {
        final NSMenuItem item = new NSMenuItem();
        item.separator = true;
        item.enabled = false;
        item.title = "";
        return item;
    }

    public boolean isSeparatorItem() {
        return separator;
    }

    public String title() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public NSAttributedString attributedTitle() {
        return attributedTitle;
    }

    public void setAttributedTitle(final NSAttributedString title) {
        this.attributedTitle = title;
    }

    public Selector action() {
        return action;
    }

    public void setAction(final Selector action) {
        this.action = action;
    }

    public ID target() {
        return target;
    }

    public void setTarget(final ID target) {
        this.target = target;
    }

    public String representedObject() {
        return representedObject;
    }

    public void setRepresentedObject(final String object) {
        this.representedObject = object;
    }

    public int state() {
        return state;
    }

    public void setState(final int state) {
        this.state = state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public NSImage image() {
        return image;
    }

    public void setImage(final NSImage image) {
        this.image = image;
    }

    public void setOnStateImage(final NSImage image) {
        this.onStateImage = image;
    }

    public void setOffStateImage(final NSImage image) {
        this.offStateImage = image;
    }

    public void setMixedStateImage(final NSImage image) {
        this.mixedStateImage = image;
    }

    public NSMenu submenu() {
        return submenu;
    }

    public boolean hasSubmenu() {
        return null != submenu;
    }

    public void setSubmenu(final NSMenu submenu) {
        this.submenu = submenu;
        if(null != submenu) {
            // Takes the menu holding the item now; adding the item to a menu later leaves the
            // submenu's supermenu unset, unlike AppKit.
            submenu.setSupermenu(menu);
        }
    }

    /**
     * @return Custom view shown for the item or null
     */
    public NSView view() {
        return view;
    }

    public void setView(final NSView view) {
        this.view = view;
    }

    public void setToolTip(final String toolTip) {
        this.toolTip = toolTip;
    }

    /**
     * @return Menu holding this item or null
     */
    public NSMenu menu() {
        return menu;
    }

    /**
     * A person's click on the item: nothing when it is disabled, a separator or has no action; else
     * its action is sent to its target, or with no target to the application's delegate.
     *
     * @return False when nothing answered the click
     */
    public boolean performAction() {
        if(!enabled || separator || null == action) {
            return false;
        }
        return NSApplication.sharedApplication().sendAction_to_from(action, target, this);
    }

    @Override
    public String toString() {
        return String.format("NSMenuItem{title=%s, action=%s, state=%d, enabled=%s, representedObject=%s}",
                separator ? "-" : title, action, state, enabled, representedObject);
    }
}
