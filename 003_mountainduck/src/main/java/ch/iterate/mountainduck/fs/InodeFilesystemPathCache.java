/*
 * Wraps another FilesystemCache and keeps a FileidMapper in step with it for renames and directory
 * removals. swap updates the mapper before delegating; remove delegates first, then drops the
 * mapper entries for the children the proxy returned. Every other method passes straight to the
 * proxy without touching the mapper.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.CacheReference;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InodeFilesystemPathCache<Inode> implements FilesystemCache {
    private static final Logger log = LogManager.getLogger(InodeFilesystemPathCache.class.getName());

    private final FilesystemCache proxy;
    private final FileidMapper<Inode> inode;

    public InodeFilesystemPathCache(final FilesystemCache proxy, final FileidMapper<Inode> inode) {
        this.inode = inode;
        this.proxy = proxy;
    }

    @Override
    public Path swap(final Path previous, final Path updated) {
        try {
            // The mapper is updated first. A previous path unknown to the mapper is logged and
            // ignored, so the proxy swap still happens.
            inode.swap(previous, updated);
        }
        catch(NotfoundException e) {
            log.warn("Ignore failure finding file {} in inode cache", previous);
        }
        return proxy.swap(previous, updated);
    }

    @Override
    public AttributedList<Path> remove(final Path directory) {
        // The proxy runs first because its return value lists the children to unmap; the
        // directory's own mapper entry is left untouched.
        final AttributedList<Path> previous = proxy.remove(directory);
        for(Path f : previous) {
            inode.remove(f);
        }
        return previous;
    }

    @Override
    public void lock(final Object sender) {
        proxy.lock(sender);
    }

    @Override
    public void unlock(final Object sender) {
        proxy.unlock(sender);
    }

    @Override
    public AttributedList<Path> find(final Path directory) {
        return proxy.find(directory);
    }

    @Override
    public void delete(final Path file) {
        // Deleting a single file does not touch the mapper.
        proxy.delete(file);
    }

    @Override
    public void add(final Object sender, final Path file) {
        // Adding a file does not register it in the mapper.
        proxy.add(sender, file);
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
    public boolean isValid(Path item) {
        return proxy.isValid(item);
    }

    @Override
    public AttributedList<Path> put(Path parent, AttributedList<Path> children) {
        return proxy.put(parent, children);
    }

    @Override
    public AttributedList<Path> get(Path parent) {
        return proxy.get(parent);
    }

    @Override
    public Map<CacheReference<Path>, AttributedList<Path>> asMap() {
        return proxy.asMap();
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
