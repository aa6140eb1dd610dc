/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Thread safe list of files of a directory listing with listing attributes. The shared empty list is compared by
 * identity by callers and cannot be modified.
 */
public class AttributedList<E> implements Iterable<E> {

    @SuppressWarnings("rawtypes")
    public static final AttributedList EMPTY = new AttributedList<>(Collections.emptyList(), true);

    private final List<E> impl;
    private final boolean immutable;
    private final AttributedListAttributes<E> attributes;

    public AttributedList() {
        this(Collections.emptyList(), false);
    }

    public AttributedList(final Iterable<? extends E> collection) {
        this(collection, false);
    }

    private AttributedList(final Iterable<? extends E> collection, final boolean immutable) {
        this.impl = new CopyOnWriteArrayList<>();
        for(E e : collection) {
            impl.add(e);
        }
        this.immutable = immutable;
        this.attributes = new AttributedListAttributes<>(immutable);
    }

    @SuppressWarnings("unchecked")
    public static <T> AttributedList<T> emptyList() {
        return (AttributedList<T>) EMPTY;
    }

    public AttributedListAttributes<E> attributes() {
        return attributes;
    }

    private void check() {
        if(immutable) {
            throw new UnsupportedOperationException("Empty list cannot be modified");
        }
    }

    public boolean add(final E e) {
        this.check();
        return impl.add(e);
    }

    public boolean addAll(final Collection<? extends E> c) {
        this.check();
        return impl.addAll(c);
    }

    public boolean addAll(final AttributedList<? extends E> list) {
        this.check();
        return impl.addAll(list.impl);
    }

    public void clear() {
        this.check();
        impl.clear();
    }

    public E get(final int index) {
        return impl.get(index);
    }

    public E set(final int index, final E e) {
        this.check();
        return impl.set(index, e);
    }

    public E remove(final int index) {
        this.check();
        return impl.remove(index);
    }

    /**
     * @return False if the element is null or not contained
     */
    public boolean remove(final Object e) {
        if(null == e) {
            return false;
        }
        if(immutable) {
            return false;
        }
        return impl.remove(e);
    }

    public boolean contains(final Object e) {
        return impl.contains(e);
    }

    public int size() {
        return impl.size();
    }

    public boolean isEmpty() {
        return impl.isEmpty();
    }

    /**
     * @return First element matching or null
     */
    public E find(final Predicate<E> predicate) {
        for(E e : impl) {
            if(predicate.test(e)) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return New list sorted with the comparator
     */
    public AttributedList<E> filter(final Comparator<E> comparator) {
        final List<E> copy = new ArrayList<>(impl);
        copy.sort(comparator);
        return this.derive(copy);
    }

    /**
     * @return New list with the elements accepted by the filter
     */
    public AttributedList<E> filter(final Filter<E> filter) {
        final List<E> copy = new ArrayList<>();
        for(E e : impl) {
            if(filter.accept(e)) {
                copy.add(e);
            }
        }
        return this.derive(copy);
    }

    private AttributedList<E> derive(final List<E> elements) {
        final AttributedList<E> list = new AttributedList<>(elements);
        list.attributes.setTimestamp(attributes.getTimestamp());
        return list;
    }

    /**
     * @return Copy of the elements
     */
    public List<E> toList() {
        return new ArrayList<>(impl);
    }

    public Stream<E> toStream() {
        return impl.stream();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(impl).iterator();
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof AttributedList)) {
            return false;
        }
        return impl.equals(((AttributedList<?>) o).impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    @Override
    public String toString() {
        return "AttributedList{" + impl + '}';
    }
}
