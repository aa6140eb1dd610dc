/*
 * Reload decorator that increments the generation counter of the affected directory and then
 * passes the reload on, unchanged, to the wrapped service.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FilesystemDirectoryGenerations;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirectoryGenerationsReloadService implements ReloadService {
    private static final Logger log = LogManager.getLogger(DirectoryGenerationsReloadService.class.getName());

    private final FilesystemDirectoryGenerations generations;
    private final ReloadService proxy;

    public DirectoryGenerationsReloadService(final FilesystemDirectoryGenerations generations,
                                             final ReloadService proxy) {
        this.generations = generations;
        this.proxy = proxy;
    }

    @Override
    public void reload(final Path selected, final Local local, final Map<Path, Change> changes) {
        // A file maps to its parent, so reloading /a/b.txt increments /a, while reloading the
        // directory /a increments /a itself.
        final Path directory = selected.isFile() ? selected.getParent() : selected;
        log.debug("Increment generation for {}", directory);
        // Incrementing before delegating means the new generation is already in place when the
        // wrapped reload runs.
        generations.increment(directory);
        proxy.reload(selected, local, changes);
    }
}
