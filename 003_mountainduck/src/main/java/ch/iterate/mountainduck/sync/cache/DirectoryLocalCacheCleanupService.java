/*
 * Removes on-disk cache directories by moving them to the local trash, either for one bookmark or
 * for every UUID-named cache folder that no longer matches a bookmark. Each removal first asks the
 * prompt for confirmation, once per qualifying directory. A declined prompt leaves that directory
 * in place, and a missing directory is never prompted for.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.BookmarkCollection;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.local.LocalTrashFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirectoryLocalCacheCleanupService implements LocalCacheCleanupService {
    private static final Logger log = LogManager.getLogger(DirectoryLocalCacheCleanupService.class.getName());

    @Override
    public boolean exists(final Host bookmark) {
        // Reports whether the bookmark's cache directory is present, using the same location that
        // the single-bookmark cleanup trashes.
        return LocalCache.directory(bookmark).exists();
    }

    @Override
    public void cleanup(final Host bookmark, final Prompt callback) throws BackgroundException {
        final Local directory = LocalCache.directory(bookmark);
        if(directory.exists()) {
            // Confirmation is asked only after the directory is found. The directory is trashed
            // only when the user confirms.
            if(callback.confirm()) {
                log.warn("Delete cache {} for bookmark {}", directory, bookmark);
                LocalTrashFactory.get().trash(directory);
            }
        }
    }

    @Override
    public void cleanup(final BookmarkCollection bookmarks, final Prompt callback) throws BackgroundException {
        // The cache root comes from two preferences: its path, and a bookmark value set on the
        // Local before the root is used.
        final Local directory = LocalFactory.get(PreferencesFactory.get().getProperty("fs.sync.cache.directory")).setBookmark(PreferencesFactory.get().getProperty("fs.sync.cache.directory.bookmark"));
        if(directory.exists()) {
            // The filter passes only entries whose names parse as a UUID, so other files in the
            // cache root are never considered.
            for(Local f : directory.list(new Filter<String>() {
                @Override
                public boolean accept(String file) {
                    try {
                        UUID.fromString(file);
                        return true;
                    }
                    catch(IllegalArgumentException e) {
                        // File name not a valid UUID
                        return false;
                    }
                }
            })) {
                // Entries with a UUID name that are plain files are skipped; only directories can
                // be removed.
                if(f.isDirectory()) {
                    final String uuid = f.getName();
                    // No associated bookmark with UUID
                    if(null == bookmarks.lookup(uuid)) {
                        // Each orphaned directory gets its own prompt, so some can be kept while
                        // others are trashed.
                        if(callback.confirm()) {
                            log.warn("Remove cache {} with UUID {}", f, uuid);
                            LocalTrashFactory.get().trash(f);
                        }
                    }
                }
            }
        }
    }
}
