/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Listener that ignores every change; override what is of interest
 */
public abstract class AbstractCollectionListener<T> implements CollectionListener<T> {

    @Override
    public void collectionLoaded() {
        //
    }

    @Override
    public void collectionItemAdded(final T item) {
        //
    }

    @Override
    public void collectionItemRemoved(final T item) {
        //
    }

    @Override
    public void collectionItemChanged(final T item) {
        //
    }
}
