/*
 * Delegates every filesystem cache operation to a wrapped cache, including per-id locking,
 * directory listings and reference lookups. It adds no behavior and no state of its own. A
 * subclass can replace individual methods while the rest keep working against the same underlying
 * cache.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.CacheReference;
import ch.cyberduck.core.Path;

import java.util.Map;

public class ProxyFilesystemCache implements FilesystemCache {

    private final FilesystemCache proxy;

    public ProxyFilesystemCache(final FilesystemCache proxy) {
        this.proxy = proxy;
    }

    /**
     * Locking is forwarded, so code that locks through this wrapper and unlocks through the
     * wrapped cache, or the reverse, works on the same lock.
     */
    @Override
    public void lock(final Object id) {
        proxy.lock(id);
    }

    @Override
    public void unlock(final Object id) {
        proxy.unlock(id);
    }

    @Override
    public AttributedList<Path> find(final Path directory) {
        return proxy.find(directory);
    }

    @Override
    public void delete(final Path file) {
        proxy.delete(file);
    }

    @Override
    public void add(final Object id, final Path file) {
        proxy.add(id, file);
    }

    @Override
    public Path swap(final Path original, final Path file) {
        return proxy.swap(original, file);
    }

    @Override
    public CacheReference<Path> reference(final Path object) {
        return proxy.reference(object);
    }

    @Override
    public boolean isCached(final Path parent) {
        return proxy.isCached(parent);
    }

    @Override
    public long size() {
        return proxy.size();
    }

    @Override
    public boolean isEmpty() {
        return proxy.isEmpty();
    }

    @Override
    public boolean isValid(final Path item) {
        return proxy.isValid(item);
    }

    /**
     * Returns whatever the delegate returns for the replaced listing; no extra invalidation is
     * done here.
     */
    @Override
    public AttributedList<Path> put(final Path parent, final AttributedList<Path> children) {
        return proxy.put(parent, children);
    }

    @Override
    public AttributedList<Path> get(final Path parent) {
        return proxy.get(parent);
    }

    @Override
    public Map<CacheReference<Path>, AttributedList<Path>> asMap() {
        // The map comes straight from the delegate, so whether it is a live view or a snapshot
        // depends on that implementation.
        return proxy.asMap();
    }

    @Override
    public AttributedList<Path> remove(final Path parent) {
        return proxy.remove(parent);
    }

    @Override
    public void invalidate(final Path parent) {
        proxy.invalidate(parent);
    }

    @Override
    public void clear() {
        proxy.clear();
    }

    @Override
    public Path lookup(final CacheReference<Path> reference) {
        return proxy.lookup(reference);
    }
}
