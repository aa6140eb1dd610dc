/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Changes of a {@link Collection}
 */
public interface CollectionListener<T> {

    void collectionLoaded();

    void collectionItemAdded(T item);

    void collectionItemRemoved(T item);

    void collectionItemChanged(T item);
}
