/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Delegate of a menu with one item per bookmark of a collection (titled with the bookmark's name,
 * representing its UUID); an empty collection shows one disabled placeholder item. Choosing an item
 * tells the callback.
 */
package ch.cyberduck.ui.cocoa.delegate;

import ch.cyberduck.binding.application.NSImage;
import ch.cyberduck.binding.application.NSMenu;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.resources.IconCacheFactory;

import org.rococoa.Foundation;
import org.rococoa.Selector;
import org.rococoa.cocoa.foundation.NSInteger;

abstract class HostCollectionMenuDelegate extends CollectionMenuDelegate<Host> {

    private final AbstractHostCollection collection;
    private final MenuCallback callback;

    HostCollectionMenuDelegate(final AbstractHostCollection collection, final MenuCallback callback) {
        super(collection);
        this.collection = collection;
        this.callback = callback;
    }

    /**
     * @return Title of the placeholder shown for an empty collection
     */
    protected abstract String getPlaceholder();

    @Override
    public NSInteger numberOfItemsInMenu(final NSMenu menu) {
        return new NSInteger(collection.isEmpty() ? 1 : collection.size());
    }

    @Override
    public boolean menuUpdateItemAtIndex(final NSMenu menu, final NSMenuItem item, final NSInteger row, final boolean cancel) {
        if(collection.isEmpty()) {
            item.setTitle(this.getPlaceholder());
            item.setTarget(null);
            item.setAction(null);
            item.setRepresentedObject(null);
            item.setImage(null);
            item.setEnabled(false);
        }
        else {
            final Host h = this.itemForIndex(row);
            item.setTitle(BookmarkNameProvider.toString(h));
            item.setTarget(this.id());
            item.setAction(this.getDefaultAction());
            item.setRepresentedObject(h.getUuid());
            item.setImage(IconCacheFactory.<NSImage>get().iconNamed(h.getProtocol().icon(), 16));
            item.setEnabled(true);
        }
        return super.menuUpdateItemAtIndex(menu, item, row, cancel);
    }

    @Override
    public Host itemForIndex(final NSInteger row) {
        return collection.get(row.intValue());
    }

    @Override
    public Selector getDefaultAction() {
        return Foundation.selector("menuItemClicked:");
    }

    @Override
    public void menuItemClicked(final NSMenuItem sender) {
        callback.selected(sender);
    }
}
