package ch.iterate.mountainduck.fs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides caching of {@link ch.iterate.mountainduck.fs.FilesystemCacheReference}
 */
public interface FilesystemCacheReferenceHolder<V> {

    /**
     * Remove all items from container
     */
    default void clear() {
    }

    /**
     * Lookup item in container by file reference. If reference does not yet exist, create new reference.
     *
     * @param file File to lookup by
     */
    default V getOrCreate(final FilesystemCacheReference file) {
        // Default does not create anything; implementations that must create on a miss override
        // this.
        return this.get(file);
    }

    /**
     * @param file File to lookup by
     * @return Lookup with matching identifier or null
     */
    V get(FilesystemCacheReference file);

    /**
     * @param file File to lookup by
     * @return True if item exists in this container
     */
    boolean contains(FilesystemCacheReference file);

    /**
     * Stores item under file.
     */
    void put(FilesystemCacheReference file, V item);

    /**
     * @param file Remove item with file reference. Return removed item
     */
    V remove(FilesystemCacheReference file);

    /**
     * @return List references in this container
     */
    Collection<V> list();

    /**
     * @param directory Base path
     * @return File references with parent path matching folder
     */
    default Set<FilesystemCacheReference> find(FilesystemCacheReference directory) {
        // Linear scan over all keys; returns an empty set when nothing matches or the container is
        // empty.
        final Set<FilesystemCacheReference> files = new HashSet<>();
        for(FilesystemCacheReference file : keySet()) {
            if(file.isChild(directory)) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * @param reference File reference
     */
    default void noop(final FilesystemCacheReference reference) {
    }

    /**
     * Empty when list() has no items, regardless of keySet.
     */
    default boolean isEmpty() {
        return this.list().isEmpty();
    }

    Set<FilesystemCacheReference> keySet();

    Iterable<? extends Map.Entry<FilesystemCacheReference, V>> entrySet();
}
