/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Delegate of a menu listing a collection; any change of the collection has the menu built again.
 */
package ch.cyberduck.ui.cocoa.delegate;

import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.core.Collection;
import ch.cyberduck.core.CollectionListener;

import org.rococoa.cocoa.foundation.NSInteger;

public abstract class CollectionMenuDelegate<T> extends AbstractMenuDelegate implements CollectionListener<T> {

    private final Collection<T> collection;

    protected CollectionMenuDelegate(final Collection<T> collection) {
        this.collection = collection;
        this.collection.addListener(this);
    }

    /**
     * @return Element shown at the row
     */
    public abstract T itemForIndex(NSInteger row);

    /**
     * Default action of the items: a person chose the item
     */
    public abstract void menuItemClicked(NSMenuItem sender);

    @Override
    public void collectionLoaded() {
        this.setNeedsUpdate(true);
    }

    @Override
    public void collectionItemAdded(final T item) {
        this.setNeedsUpdate(true);
    }

    @Override
    public void collectionItemRemoved(final T item) {
        this.setNeedsUpdate(true);
    }

    @Override
    public void collectionItemChanged(final T item) {
        this.setNeedsUpdate(true);
    }

    @Override
    public void invalidate() {
        collection.removeListener(this);
        super.invalidate();
    }
}
