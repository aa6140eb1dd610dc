/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A pop-up button keeps its items in its menu and which one is selected. A person's choice is
 * selectItem...(...) followed by performClick, which sends the action.
 */
package ch.cyberduck.binding.application;

import org.rococoa.cocoa.foundation.NSInteger;

public class NSPopUpButton extends NSButton {
    private final NSMenu menu = NSMenu.menu();
    private volatile NSMenuItem selected;

    protected NSPopUpButton() {
    }

    public NSMenu menu() {
        return menu;
    }

    public void setAutoenablesItems(final boolean flag) {
        menu.setAutoenablesItems(flag);
    }

    public void removeAllItems() {
        menu.removeAllItems();
        selected = null;
    }

    /**
     * Add an item at the end; an item with the same title is removed first
     */
    public void addItemWithTitle(final String title) {
        final NSMenuItem existing = menu.itemWithTitle(title);
        if(null != existing) {
            menu.removeItem(existing);
            if(existing == selected) {
                selected = null;
            }
        }
        menu.addItem(NSMenuItem.itemWithTitle(title, null, ""));
        if(null == selected) {
            selected = menu.itemAtIndex(new NSInteger(0));
        }
    }

    public NSInteger numberOfItems() {
        return menu.numberOfItems();
    }

    public NSMenuItem itemAtIndex(final NSInteger index) {
        return menu.itemAtIndex(index);
    }

    public NSMenuItem lastItem() {
        final int count = menu.numberOfItems().intValue();
        return 0 == count ? null : menu.itemAtIndex(new NSInteger(count - 1));
    }

    public NSMenuItem itemWithTitle(final String title) {
        return menu.itemWithTitle(title);
    }

    public NSInteger indexOfItemWithRepresentedObject(final String object) {
        return menu.indexOfItemWithRepresentedObject(object);
    }

    /**
     * @param index Index of the item, -1 to select none
     */
    public void selectItemAtIndex(final NSInteger index) {
        selected = menu.itemAtIndex(index);
    }

    public void selectItemWithTitle(final String title) {
        selected = menu.itemWithTitle(title);
    }

    public NSMenuItem selectedItem() {
        return selected;
    }

    public String titleOfSelectedItem() {
        return null == selected ? null : selected.title();
    }

    @Override
    public String toString() {
        return String.format("NSPopUpButton{selected=%s, action=%s, enabled=%s}", titleOfSelectedItem(), this.action(), this.isEnabled());
    }
}
