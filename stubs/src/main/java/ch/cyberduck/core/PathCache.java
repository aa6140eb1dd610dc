/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Directory listings held in memory, the least recently used listing evicted when more than the given number of
 * directories are held.
 */
public class PathCache implements Cache<Path> {

    private final Map<CacheReference<Path>, AttributedList<Path>> impl;

    /**
     * @param size Maximum number of directories held. 0 holds nothing, a negative value no limit.
     */
    public PathCache(final int size) {
        this.impl = new LinkedHashMap<CacheReference<Path>, AttributedList<Path>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<CacheReference<Path>, AttributedList<Path>> eldest) {
                return size >= 0 && this.size() > size;
            }
        };
    }

    /**
     * @return Cache that holds nothing
     */
    public static PathCache empty() {
        return new PathCache(0);
    }

    @Override
    public CacheReference<Path> reference(final Path file) {
        return new SimplePathPredicate(file);
    }

    @Override
    public synchronized boolean isCached(final Path directory) {
        return impl.containsKey(this.reference(directory));
    }

    @Override
    public synchronized boolean isValid(final Path directory) {
        final AttributedList<Path> list = impl.get(this.reference(directory));
        return null != list && !list.attributes().isInvalid();
    }

    @Override
    public synchronized long size() {
        return impl.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return impl.isEmpty();
    }

    @Override
    public synchronized AttributedList<Path> put(final Path directory, final AttributedList<Path> children) {
        return impl.put(this.reference(directory), children);
    }

    @Override
    public synchronized AttributedList<Path> get(final Path directory) {
        final AttributedList<Path> list = impl.get(this.reference(directory));
        return null == list ? AttributedList.emptyList() : list;
    }

    @Override
    public synchronized AttributedList<Path> remove(final Path directory) {
        final AttributedList<Path> list = impl.remove(this.reference(directory));
        return null == list ? AttributedList.emptyList() : list;
    }

    @Override
    public synchronized void invalidate(final Path directory) {
        final AttributedList<Path> list = impl.get(this.reference(directory));
        if(null != list && list != AttributedList.EMPTY) {
            list.attributes().setInvalid(true);
        }
    }

    @Override
    public synchronized void clear() {
        impl.clear();
    }

    @Override
    public synchronized Map<CacheReference<Path>, AttributedList<Path>> asMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(impl));
    }

    /**
     * @return Directory or file held in any listing matching the reference
     */
    @Override
    public synchronized Path lookup(final CacheReference<Path> reference) {
        for(AttributedList<Path> list : impl.values()) {
            final Path found = list.find(reference);
            if(null != found) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "PathCache{size=" + this.size() + '}';
    }
}
