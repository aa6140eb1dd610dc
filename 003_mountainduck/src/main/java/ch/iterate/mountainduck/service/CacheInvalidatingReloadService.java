/*
 * Reload service decorator that marks a directory as changed by incrementing its generation, then
 * passes the reload unchanged to the wrapped ReloadService.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FilesystemDirectoryGenerations;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheInvalidatingReloadService implements ReloadService {
    private static final Logger log = LogManager.getLogger(CacheInvalidatingReloadService.class.getName());

    private final FilesystemDirectoryGenerations generations;
    private final ReloadService proxy;

    public CacheInvalidatingReloadService(FilesystemDirectoryGenerations generations, ReloadService proxy) {
        this.generations = generations;
        this.proxy = proxy;
    }

    @Override
    public void reload(final Path selected, final Local local, final Map<Path, Change> changes) {
        final Path directory = selected.isFile() ? selected.getParent() : selected;
        if(log.isDebugEnabled()) {
            log.debug(String.format("Increment generation for %s", directory));
        }
        // Runs before the delegated reload, so the generation is bumped even if proxy.reload
        // throws.
        generations.increment(directory);
        proxy.reload(selected, local, changes);
    }
}
