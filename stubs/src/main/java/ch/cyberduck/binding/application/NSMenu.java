/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A menu keeps its items and delegate. What the host does when a person opens the menu is open():
 * the delegate gets menuNeedsUpdate: and menuWillOpen:, then, with auto-enabling, each item is
 * enabled when its target answers its action and, for a target that validates, validateMenuItem:
 * answers true. close() sends menuDidClose:.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.Rococoa;
import org.rococoa.cocoa.foundation.NSInteger;

public class NSMenu extends NSObject {
    private final List<NSMenuItem> items = new CopyOnWriteArrayList<>();
    private volatile boolean autoenablesItems = true;
    private volatile ID delegate;
    private volatile NSMenu supermenu;

    protected NSMenu() {
    }

    public static NSMenu menu() {
        return new NSMenu();
    }

    public void addItem(final NSMenuItem item) {
        // An item already in another menu is added anyway and stays listed there too; AppKit
        // throws instead.
        item.menu = this;
        items.add(item);
    }

    public NSMenuItem addItemWithTitle_action_keyEquivalent(final String title, final org.rococoa.Selector action, final String keyEquivalent) {
        final NSMenuItem item = NSMenuItem.itemWithTitle(title, action, keyEquivalent);
        this.addItem(item);
        return item;
    }

    public void insertItem_atIndex(final NSMenuItem item, final NSInteger index) {
        item.menu = this;
        // Out-of-range indexes are clamped here; AppKit raises a range exception.
        items.add(Math.min(Math.max(0, index.intValue()), items.size()), item);
    }

    public void removeItemAtIndex(final NSInteger index) {
        final NSMenuItem item = items.remove(index.intValue());
        item.menu = null;
    }

    public void removeItem(final NSMenuItem item) {
        if(items.remove(item)) {
            item.menu = null;
        }
    }

    public void removeAllItems() {
        for(NSMenuItem item : items) {
            item.menu = null;
        }
        items.clear();
    }

    public NSInteger numberOfItems() {
        return new NSInteger(items.size());
    }

    /**
     * @return Item at the index or null when out of range
     */
    public NSMenuItem itemAtIndex(final NSInteger index) {
        final int i = index.intValue();
        if(i < 0 || i >= items.size()) {
            return null;
        }
        return items.get(i);
    }

    /**
     * @return First item with the title or null
     */
    public NSMenuItem itemWithTitle(final String title) {
        for(NSMenuItem item : items) {
            if(Objects.equals(title, item.title())) {
                return item;
            }
        }
        return null;
    }

    /**
     * @return Index of the first item with the represented object or -1
     */
    public NSInteger indexOfItemWithRepresentedObject(final String object) {
        for(int i = 0; i < items.size(); i++) {
            if(Objects.equals(object, items.get(i).representedObject())) {
                return new NSInteger(i);
            }
        }
        return new NSInteger(-1);
    }

    public void setAutoenablesItems(final boolean flag) {
        this.autoenablesItems = flag;
    }

    public void setDelegate(final ID delegate) {
        this.delegate = delegate;
    }

    public void setSupermenu(final NSMenu supermenu) {
        this.supermenu = supermenu;
    }

    /**
     * What the host does when a person opens the menu
     */
    public void open() {
        Foundation.send(delegate, "menuNeedsUpdate:", Void.class, this);
        Foundation.send(delegate, "menuWillOpen:", Void.class, this);
        this.update();
    }

    /**
     * What the host does when the menu closes
     */
    public void close() {
        Foundation.send(delegate, "menuDidClose:", Void.class, this);
    }

    /**
     * With auto-enabling, enable each item whose target answers its action and validates it
     */
    public void update() {
        if(!autoenablesItems) {
            return;
        }
        for(NSMenuItem item : items) {
            if(item.isSeparatorItem()) {
                continue;
            }
            if(null == item.action()) {
                item.setEnabled(item.hasSubmenu());
                continue;
            }
            // A missing target is looked up only in the application's delegate; AppKit searches
            // the responder chain first.
            final Object target = null == item.target()
                    ? Rococoa.resolve(NSApplication.sharedApplication().delegate()) : Rococoa.resolve(item.target());
            if(null == target || !Foundation.perform(target, Foundation.selector("respondsToSelector:"), boolean.class, item.action())) {
                item.setEnabled(false);
                continue;
            }
            if(Foundation.perform(target, Foundation.selector("respondsToSelector:"), boolean.class, Foundation.selector("validateMenuItem:"))) {
                item.setEnabled(Foundation.perform(target, Foundation.selector("validateMenuItem:"), boolean.class, item));
            }
            else {
                item.setEnabled(true);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("NSMenu{%s}", items);
    }

    public interface Validation {
        boolean validateMenuItem(NSMenuItem item);
    }
}
