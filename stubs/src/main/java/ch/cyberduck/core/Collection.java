/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that tells its listeners about added, removed and changed items. {@link #clear()} only empties the list.
 */
public class Collection<E> extends ArrayList<E> implements CollectionListener<E> {

    private final List<CollectionListener<E>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(final CollectionListener<E> listener) {
        listeners.add(listener);
    }

    public void removeListener(final CollectionListener<E> listener) {
        listeners.remove(listener);
    }

    protected List<CollectionListener<E>> getListeners() {
        return listeners;
    }

    @Override
    public boolean add(final E item) {
        synchronized(this) {
            super.add(item);
        }
        this.collectionItemAdded(item);
        return true;
    }

    @Override
    public void add(final int index, final E item) {
        synchronized(this) {
            super.add(index, item);
        }
        this.collectionItemAdded(item);
    }

    @Override
    public boolean addAll(final java.util.Collection<? extends E> items) {
        for(E item : new ArrayList<>(items)) {
            this.add(item);
        }
        return !items.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(final Object item) {
        final boolean removed;
        synchronized(this) {
            removed = super.remove(item);
        }
        if(removed) {
            this.collectionItemRemoved((E) item);
        }
        return removed;
    }

    @Override
    public E remove(final int index) {
        final E item;
        synchronized(this) {
            item = super.remove(index);
        }
        this.collectionItemRemoved(item);
        return item;
    }

    /**
     * Add without telling listeners
     */
    protected synchronized void addQuietly(final E item) {
        super.add(item);
    }

    /**
     * Remove without telling listeners
     */
    protected synchronized boolean removeQuietly(final E item) {
        return super.remove(item);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public void collectionLoaded() {
        for(CollectionListener<E> listener : listeners) {
            listener.collectionLoaded();
        }
    }

    @Override
    public void collectionItemAdded(final E item) {
        for(CollectionListener<E> listener : listeners) {
            listener.collectionItemAdded(item);
        }
    }

    @Override
    public void collectionItemRemoved(final E item) {
        for(CollectionListener<E> listener : listeners) {
            listener.collectionItemRemoved(item);
        }
    }

    @Override
    public void collectionItemChanged(final E item) {
        for(CollectionListener<E> listener : listeners) {
            listener.collectionItemChanged(item);
        }
    }

    @Override
    public boolean equals(final Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
