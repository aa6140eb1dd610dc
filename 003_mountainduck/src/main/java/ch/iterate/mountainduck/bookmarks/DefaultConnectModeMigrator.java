/*
 * Writes an explicit connect mode into each bookmark that has none of its own. A bookmark whose
 * effective mode equals the shipped default is set to selective. One using another mode listed in
 * modes keeps that mode, now written explicitly. Either change happens only when test finds a
 * local cache for the mode; for online the check always succeeds. Changed bookmarks are reported
 * to the collection. A current default that differs from the shipped one is deleted, and the
 * migration flag is switched off.
 */
package ch.iterate.mountainduck.bookmarks;

import ch.cyberduck.core.Collection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.sync.cache.DisabledLocalCacheCleanupService;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupService;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupServiceFactory;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Update bookmark to include the current connect mode
 */
public class DefaultConnectModeMigrator implements BookmarkMigrator {
    private static final Logger log = LogManager.getLogger(DefaultConnectModeMigrator.class);

    private final Preferences preferences
            = PreferencesFactory.get();

    /**
     * Supported modes for bookmarks after migration
     */
    private final List<ConnectMode> modes;

    /**
     * Connect mode applied to bookmarks using the default connect mode
     */
    private final ConnectMode deprecated;

    /**
     * Default connect mode
     */
    private final ConnectMode standard
            = ConnectMode.valueOf(PreferencesFactory.get().getDefault("fs.sync.mode"));

    public DefaultConnectModeMigrator(final List<ConnectMode> modes) {
        this.modes = modes;
        this.deprecated = ConnectMode.selective;
    }

    @Override
    public void migrate(final Collection<Host> bookmarks) {
        log.info("Set explicit connect mode for existing bookmarks");
        // Loops over an array copy, so reporting changes never happens while iterating the
        // collection itself.
        for(Host bookmark : bookmarks.toArray(new Host[bookmarks.size()])) {
            // Skip if connect mode has been explicitly set in the bookmark before
            if(ConnectMode.isConfigured(bookmark)) {
                log.info("Skip bookmark {} with custom connect mode", bookmark);
                continue;
            }
            final ConnectMode setting = ConnectMode.get(bookmark);
            if(setting == standard) {
                if(this.apply(bookmark, deprecated)) {
                    bookmarks.collectionItemChanged(bookmark);
                }
            }
            else {
                // A mode that is not listed in modes leaves the bookmark untouched.
                for(ConnectMode m : modes) {
                    if(m == setting) {
                        if(this.apply(bookmark, m)) {
                            bookmarks.collectionItemChanged(bookmark);
                        }
                    }
                }
            }
        }
        // If the current value differs from the shipped default, the stored property is deleted.
        if(standard != ConnectMode.valueOf(PreferencesFactory.get().getProperty("fs.sync.mode"))) {
            log.warn("Reset default connect mode");
            preferences.deleteProperty("fs.sync.mode");
        }
        // Stored after every run, whether or not any bookmark changed.
        preferences.setProperty("bookmark.migrate.enable", false);
    }

    protected boolean apply(final Host bookmark, final ConnectMode mode) {
        if(test(bookmark, mode)) {
            log.info("Set connect mode {} for {} with existing cache", mode, bookmark);
            ConnectMode.set(bookmark, mode);
            return true;
        }
        return false;
    }

    /**
     * For online, an anonymous service whose exists returns true answers the check. Every other
     * mode asks that mode's cleanup service whether a cache exists for the bookmark.
     */
    protected boolean test(final Host bookmark, final ConnectMode mode) {
        final LocalCacheCleanupService cache = mode == ConnectMode.online ?
                new DisabledLocalCacheCleanupService() {
                    @Override
                    public boolean exists(final Host bookmark) {
                        return true;
                    }
                } : LocalCacheCleanupServiceFactory.get(mode);
        return cache.exists(bookmark);
    }
}
