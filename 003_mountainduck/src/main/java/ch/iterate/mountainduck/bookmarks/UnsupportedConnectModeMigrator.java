/*
 * Moves bookmarks off connect modes that are not in the enabled set, which by default comes from
 * the fs.sync.mode.enabled list preference. For each bookmark whose effective mode is not enabled,
 * apply cleans that mode's local cache without prompting and then clears the bookmark's mode. The
 * bookmark is then reported as changed. If the current default mode is not enabled either, the
 * stored default is deleted.
 */
package ch.iterate.mountainduck.bookmarks;

import ch.cyberduck.core.Collection;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.ConnectMode;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupService;
import ch.iterate.mountainduck.sync.cache.LocalCacheCleanupServiceFactory;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Switch bookmarks with connect modes not supported by the current version
 */
public class UnsupportedConnectModeMigrator implements BookmarkMigrator {
    private static final Logger log = LogManager.getLogger(UnsupportedConnectModeMigrator.class);

    private final Preferences preferences
            = PreferencesFactory.get();

    /**
     * Supported modes for bookmarks after migration
     */
    private final Set<ConnectMode> enabled;

    public UnsupportedConnectModeMigrator() {
        // Each listed name must match a ConnectMode constant exactly, otherwise valueOf throws
        // IllegalArgumentException.
        this(PreferencesFactory.get().getList("fs.sync.mode.enabled").stream().map(ConnectMode::valueOf).collect(Collectors.toSet()));
    }

    public UnsupportedConnectModeMigrator(final Set<ConnectMode> enabled) {
        this.enabled = enabled;
    }

    @Override
    public void migrate(final Collection<Host> bookmarks) {
        log.info("Switch connect mode for existing bookmarks");
        for(Host bookmark : bookmarks.toArray(new Host[bookmarks.size()])) {
            final ConnectMode setting = ConnectMode.get(bookmark);
            if(this.apply(bookmark, setting)) {
                bookmarks.collectionItemChanged(bookmark);
            }
        }
        // The current default goes through valueOf too, so it must also name a ConnectMode
        // constant.
        if(!enabled.contains(ConnectMode.valueOf(PreferencesFactory.get().getProperty("fs.sync.mode")))) {
            log.warn("Reset default connect mode");
            preferences.deleteProperty("fs.sync.mode");
        }
    }

    protected boolean apply(final Host bookmark, final ConnectMode mode) {
        // Skip if connect mode is supported
        if(enabled.contains(mode)) {
            return false;
        }
        log.warn("Clear cache for connect mode {} no longer supported for {}", mode, bookmark);
        try {
            final LocalCacheCleanupService service = LocalCacheCleanupServiceFactory.get(mode);
            log.debug("Cleanup cache for {} with {}", bookmark, service);
            // Cleanup runs before the mode is cleared. If it throws, the bookmark keeps its mode,
            // apply returns false and the collection is not told of a change.
            service.cleanup(bookmark, LocalCacheCleanupService.Prompt.disabled);
            ConnectMode.set(bookmark, null);
            return true;
        }
        catch(BackgroundException e) {
            log.error("Failure {} for cache cleanup of {}", e, bookmark);
        }
        return false;
    }
}
