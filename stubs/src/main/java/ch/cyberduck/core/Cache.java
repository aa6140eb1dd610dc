/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Map;

/**
 * Cache of directory listings keyed by a reference to the directory.
 */
public interface Cache<T> {

    /**
     * @return Key for the object
     */
    CacheReference<T> reference(T object);

    /**
     * @return True if a listing for the directory is held
     */
    boolean isCached(T parent);

    /**
     * @return True if a listing is held and has not been invalidated
     */
    boolean isValid(T parent);

    long size();

    boolean isEmpty();

    /**
     * @return Previous listing or null
     */
    AttributedList<T> put(T parent, AttributedList<T> children);

    /**
     * @return Cached listing or the shared empty list
     */
    AttributedList<T> get(T parent);

    /**
     * @return Removed listing or the shared empty list
     */
    AttributedList<T> remove(T parent);

    /**
     * Mark listing as outdated
     */
    void invalidate(T parent);

    void clear();

    /**
     * @return Copy of the entries
     */
    Map<CacheReference<T>, AttributedList<T>> asMap();

    /**
     * @return Cached object matching the reference or null
     */
    T lookup(CacheReference<T> reference);
}
