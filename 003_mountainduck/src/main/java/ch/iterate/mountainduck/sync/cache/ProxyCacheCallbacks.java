/*
 * Forwards every CacheCallbacks operation to one of eight narrower callback objects, one per
 * concern: lookup and listing, materializing, deletion, placeholders, attributes, truncation,
 * invalidation and renaming. A caller can pass one CacheCallbacks for all eight roles, or build
 * the facade from separate implementations so that one concern is swapped while the others keep
 * their behaviour. The class keeps no state beyond the eight delegates fixed at construction and
 * adds no logic, so return values and exceptions are always those of the chosen delegate.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.service.ReloadService;

import java.util.List;
import java.util.Set;

public class ProxyCacheCallbacks implements CacheCallbacks {

    /**
     * Each delegate serves only the methods of its own interface. For example, find answers find
     * and both list overloads, and add answers both materialize overloads and isMaterialized.
     */
    private final CacheFindCallback find;
    private final CacheAddCallback add;
    private final CacheDeleteCallback delete;
    private final CachePlaceholderCallback placeholder;
    private final CacheAttributesCallback attr;
    private final CacheTruncateCallback truncate;
    private final CacheInvalidateCallback invalidate;
    private final CacheRenameCallback rename;

    /**
     * The same object is passed for all eight roles, which compiles only because CacheCallbacks is
     * assignable to each callback type. The result behaves like the proxy itself.
     */
    public ProxyCacheCallbacks(final CacheCallbacks proxy) {
        this(proxy, proxy, proxy, proxy, proxy, proxy, proxy, proxy);
    }

    /**
     * The delegates are not checked for null, so a null one fails with NullPointerException only
     * when a method of its concern is first called.
     */
    public ProxyCacheCallbacks(final CacheFindCallback find,
                               final CacheAddCallback add,
                               final CacheDeleteCallback delete,
                               final CachePlaceholderCallback placeholder,
                               final CacheAttributesCallback attr,
                               final CacheTruncateCallback truncate,
                               final CacheInvalidateCallback invalidate,
                               final CacheRenameCallback rename) {
        this.find = find;
        this.add = add;
        this.delete = delete;
        this.placeholder = placeholder;
        this.attr = attr;
        this.truncate = truncate;
        this.invalidate = invalidate;
        this.rename = rename;
    }

    @Override
    public Set<Path> delete(final Path file) throws BackgroundException {
        return delete.delete(file);
    }

    @Override
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        return delete.delete(timestamp, file);
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        return placeholder.placeholder(file, attr);
    }

    @Override
    public boolean setattr(Path file, PathAttributes attributes, boolean prune) throws BackgroundException {
        return attr.setattr(file, attributes, prune);
    }

    @Override
    public PathAttributes getattr(Path file) throws BackgroundException {
        return attr.getattr(file);
    }

    @Override
    public void invalidate(final Path file) {
        invalidate.invalidate(file);
    }

    @Override
    public void invalidate(Path file, ReloadService.Change change) {
        invalidate.invalidate(file, change);
    }

    @Override
    public void materialize(final Path file, final Local temporary, final Local destination) throws BackgroundException {
        add.materialize(file, temporary, destination);
    }

    @Override
    public void materialize(Path file, MarkerBuffer buffer, Local destination) throws BackgroundException {
        add.materialize(file, buffer, destination);
    }

    @Override
    public boolean isMaterialized(final Path file, final Local destination) {
        return add.isMaterialized(file, destination);
    }

    @Override
    public Local find(final Path file) throws BackgroundException {
        return find.find(file);
    }

    @Override
    public List<TransferItem> list(final Path directory) throws BackgroundException {
        return find.list(directory);
    }

    @Override
    public List<TransferItem> list(final Path directory, final int skip, final int limit) throws BackgroundException {
        return find.list(directory, skip, limit);
    }

    @Override
    public void truncate(final Path file) throws BackgroundException {
        truncate.truncate(file);
    }

    @Override
    public boolean rename(final Path file, final Path target) throws BackgroundException {
        return rename.rename(file, target);
    }
}
