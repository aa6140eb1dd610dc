/*
 * Provides a cleanup service for when there is no cache. It reports that no bookmark has a cache,
 * and both cleanups return without prompting or deleting.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;

public class DisabledLocalCacheCleanupService implements LocalCacheCleanupService {
    @Override
    public boolean exists(final Host bookmark) {
        return false;
    }

    @Override
    public void cleanup(final Host bookmark, final Prompt callback) {
    }

    @Override
    public void cleanup(final BookmarkCollection bookmarks, final Prompt callback) throws BackgroundException {
    }
}
