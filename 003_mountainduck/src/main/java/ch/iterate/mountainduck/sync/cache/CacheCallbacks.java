/*
 * Bundles the eight cache callback contracts so that one object serves every cache operation and
 * can be wrapped as a whole.
 */
package ch.iterate.mountainduck.sync.cache;

public interface CacheCallbacks extends CacheFindCallback,
        CacheAddCallback,
        CacheDeleteCallback,
        CachePlaceholderCallback,
        CacheAttributesCallback,
        CacheTruncateCallback,
        CacheInvalidateCallback,
        CacheRenameCallback {
}
