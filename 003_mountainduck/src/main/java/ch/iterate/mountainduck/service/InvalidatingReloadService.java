/*
 * Drops cached entries for the changed paths and their directory, then hands the reload to a
 * wrapped reload service.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.FilesystemOperations;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Invalidate cache references in parent
 */
public class InvalidatingReloadService implements ReloadService {
    private static final Logger log = LogManager.getLogger(InvalidatingReloadService.class.getName());

    private final FilesystemOperations<?> operations;
    private final ReloadService proxy;

    /**
     * Takes both the operations and the delegate reload service from the filesystem.
     */
    public InvalidatingReloadService(final Filesystem fs) {
        this(fs.getOperations(), fs.getReloadService());
    }

    public InvalidatingReloadService(final FilesystemOperations<?> operations, final ReloadService proxy) {
        this.operations = operations;
        this.proxy = proxy;
    }

    @Override
    public void reload(final Path selected, final Local local, final Map<Path, ReloadService.Change> changes) {
        // Only the map's keys matter here, and the change kinds are passed on untouched; an empty
        // map still invalidates the directory.
        for(Path f : changes.keySet()) {
            log.info("Invalidate {}", f);
            operations.invalidate(f);
        }
        // For a file such as /a/b.txt the directory /a is invalidated, while a selected directory
        // is invalidated itself.
        final Path directory = selected.isFile() ? selected.getParent() : selected;
        log.info("Invalidate directory {}", directory);
        operations.invalidate(directory);
        // Delegated last, so the wrapped reload runs only after every invalidation.
        proxy.reload(selected, local, changes);
    }
}
