/*
 * Implements FilesystemCache by passing each call, with its arguments and return value unchanged,
 * to a cache supplied at construction. It holds no state beyond that reference, so contents,
 * validity and lock pairing all follow the wrapped cache.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.CacheReference;
import ch.cyberduck.core.Path;

import java.util.Map;

public class DelegatingFilesystemCache implements FilesystemCache {

    /**
     * Not checked for null, so a null delegate makes every method throw NullPointerException on
     * first use.
     */
    private final FilesystemCache delegate;

    public DelegatingFilesystemCache(final FilesystemCache delegate) {
        this.delegate = delegate;
    }

    @Override
    public AttributedList<Path> remove(Path parent) {
        return delegate.remove(parent);
    }

    @Override
    public AttributedList<Path> put(Path parent, AttributedList<Path> children) {
        return delegate.put(parent, children);
    }

    @Override
    public CacheReference reference(Path object) {
        return delegate.reference(object);
    }

    @Override
    public boolean isCached(Path parent) {
        return delegate.isCached(parent);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean isValid(Path item) {
        return delegate.isValid(item);
    }

    @Override
    public AttributedList<Path> get(Path parent) {
        return delegate.get(parent);
    }

    @Override
    public long size() {
        return delegate.size();
    }

    /**
     * The map comes back exactly as the delegate returns it, and no copy is made at this layer.
     */
    @Override
    public Map<CacheReference<Path>, AttributedList<Path>> asMap() {
        return delegate.asMap();
    }

    @Override
    public void invalidate(Path parent) {
        delegate.invalidate(parent);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    /**
     * The sender is passed through untouched, so matching lock and unlock calls is left to the
     * delegate.
     */
    @Override
    public void lock(Object sender) {
        delegate.lock(sender);
    }

    @Override
    public void unlock(Object sender) {
        delegate.unlock(sender);
    }

    @Override
    public AttributedList<Path> find(Path directory) {
        return delegate.find(directory);
    }

    @Override
    public void delete(Path changed) {
        delegate.delete(changed);
    }

    @Override
    public void add(Object sender, Path file) {
        delegate.add(sender, file);
    }

    /**
     * Whatever path the delegate returns, including null, reaches the caller unchanged.
     */
    @Override
    public Path swap(Path previous, Path updated) {
        return delegate.swap(previous, updated);
    }

    @Override
    public Path lookup(CacheReference reference) {
        return delegate.lookup(reference);
    }
}
