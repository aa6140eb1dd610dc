/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Delegate of a menu. When the menu is about to open the host sends menuNeedsUpdate:; by default
 * the menu then gets as many items as numberOfItemsInMenu answers, each set up by
 * menuUpdateItemAtIndex. Items this delegate targets are enabled by validateMenuItem.
 */
package ch.cyberduck.ui.cocoa.delegate;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;

import java.util.concurrent.atomic.AtomicBoolean;

import org.rococoa.Selector;
import org.rococoa.cocoa.foundation.NSInteger;

public abstract class AbstractMenuDelegate extends ProxyController implements NSMenu.Validation {

    /**
     * Menu items must be built again
     */
    private final AtomicBoolean update = new AtomicBoolean(true);

    public void setNeedsUpdate(final boolean update) {
        this.update.set(update);
    }

    /**
     * @return False when the menu must be built again
     */
    public boolean isPopulated() {
        return !update.get();
    }

    public abstract NSInteger numberOfItemsInMenu(NSMenu menu);

    /**
     * Set up the item at the index
     *
     * @param cancel Building was cancelled
     * @return False to stop building the menu
     */
    public boolean menuUpdateItemAtIndex(final NSMenu menu, final NSMenuItem item, final NSInteger index, final boolean cancel) {
        return !cancel;
    }

    /**
     * Build the menu items from numberOfItemsInMenu and menuUpdateItemAtIndex
     */
    public void menuNeedsUpdate(final NSMenu menu) {
        final int count = this.numberOfItemsInMenu(menu).intValue();
        while(menu.numberOfItems().intValue() > count) {
            menu.removeItemAtIndex(new NSInteger(menu.numberOfItems().intValue() - 1));
        }
        while(menu.numberOfItems().intValue() < count) {
            menu.addItem(NSMenuItem.itemWithTitle("", null, ""));
        }
        for(int i = 0; i < count; i++) {
            if(!this.menuUpdateItemAtIndex(menu, menu.itemAtIndex(new NSInteger(i)), new NSInteger(i), false)) {
                break;
            }
        }
        this.setNeedsUpdate(false);
    }

    public void menuWillOpen(final NSMenu menu) {
        //
    }

    public void menuDidClose(final NSMenu menu) {
        //
    }

    /**
     * @return Action of the menu's items
     */
    public abstract Selector getDefaultAction();

    @Override
    public boolean validateMenuItem(final NSMenuItem item) {
        return true;
    }

    protected NSMenuItem seperator() {
        return NSMenuItem.separatorItem();
    }
}
