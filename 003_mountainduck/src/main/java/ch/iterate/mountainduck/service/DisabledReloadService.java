/*
 * Reload service that only logs the selected path at debug level and reloads nothing.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ignore reload
 */
public class DisabledReloadService implements ReloadService {
    private static final Logger log = LogManager.getLogger(DisabledReloadService.class.getName());

    public DisabledReloadService() {
    }

    @Override
    public void reload(final Path selected, final Local local, final Map<Path, Change> changes) {
        // The local file and the change map are ignored.
        log.debug("Skip reload for {}", selected);
    }
}
