/*
 * Provides cache callbacks for when no local cache is in use. Content operations (both materialize
 * forms, find and truncate) fail with a local access denied error. Attribute, delete, listing,
 * placeholder, rename and invalidate calls report that nothing was done, through false, null,
 * empty collections or a no-op.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.transfer.TransferItem;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.service.ReloadService;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DisabledCacheCallbacks implements CacheCallbacks {
    @Override
    public void materialize(final Path file, final Local temporary, final Local destination) throws BackgroundException {
        throw new LocalAccessDeniedException();
    }

    /**
     * Overrides the buffer default so nothing is streamed. The buffer is not closed here.
     */
    @Override
    public void materialize(final Path file, final MarkerBuffer buffer, final Local destination) throws BackgroundException {
        throw new LocalAccessDeniedException();
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attributes, final boolean prune) {
        return false;
    }

    @Override
    public PathAttributes getattr(final Path file) throws BackgroundException {
        return null;
    }

    /**
     * An empty set means nothing was removed. The one-argument default reaches this method with
     * the current time.
     */
    @Override
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        return Collections.emptySet();
    }

    @Override
    public Local find(final Path file) throws BackgroundException {
        throw new LocalAccessDeniedException();
    }

    @Override
    public List<TransferItem> list(final Path directory) throws BackgroundException {
        return Collections.emptyList();
    }

    /**
     * There is nothing cached to invalidate, so this does nothing.
     */
    @Override
    public void invalidate(final Path file, final ReloadService.Change change) {
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        return false;
    }

    @Override
    public void truncate(final Path file) throws BackgroundException {
        throw new LocalAccessDeniedException();
    }

    /**
     * Always returns false because no cached entry exists to move.
     */
    @Override
    public boolean rename(final Path file, final Path target) throws BackgroundException {
        return false;
    }
}
