/*
 * Contract for removing a bookmark's local cache files, for a single bookmark or a whole
 * collection, after asking a Prompt to confirm.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;

public interface LocalCacheCleanupService {

    boolean exists(final Host bookmark);

    /**
     * Remove all local cache files for bookmark
     */
    void cleanup(final Host bookmark, final Prompt prompt) throws BackgroundException;

    void cleanup(final BookmarkCollection bookmarks, final Prompt prompt) throws BackgroundException;

    interface Prompt {
        boolean confirm();

        /**
         * Always confirms, so a cleanup given this prompt goes ahead without asking anyone.
         */
        Prompt disabled = new Prompt() {
            @Override
            public boolean confirm() {
                return true;
            }
        };
    }
}
