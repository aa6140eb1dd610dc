/*
 * Temporary file service rooted in a Temporary folder inside the configured sync cache directory;
 * on shutdown it also deletes whatever is left in that folder.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.local.FlatTemporaryFileService;
import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheDirectoryTemporaryFileService extends FlatTemporaryFileService {
    private static final Logger log = LogManager.getLogger(CacheDirectoryTemporaryFileService.class);

    private final Local temp;

    public CacheDirectoryTemporaryFileService() {
        // The cache directory is resolved from its path property together with its stored bookmark
        // property, and Temporary is then appended to it.
        this(LocalFactory.get(
            LocalFactory.get(PreferencesFactory.get().getProperty("fs.sync.cache.directory"))
                .setBookmark(PreferencesFactory.get().getProperty("fs.sync.cache.directory.bookmark")), "Temporary"));
    }

    public CacheDirectoryTemporaryFileService(final Local temp) {
        super(temp);
        this.temp = temp;
    }

    @Override
    public void shutdown() {
        // The inherited shutdown runs first, and only then is each remaining entry in the folder
        // deleted.
        super.shutdown();
        try {
            // Delete remaining files in temporary directory
            for(Local f : temp.list()) {
                f.delete();
            }
        }
        catch(NotfoundException | AccessDeniedException e) {
            log.warn("Failure {} cleaning up stale files in {}", e, temp);
        }
    }
}
