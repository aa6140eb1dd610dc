/*
 * Rewrites paths in status notifications before passing them to one wrapped listener. A path
 * carrying a file ID alias is replaced by the path that ID currently maps to, so the listener sees
 * where the file is now after moves. Paths without an alias pass through unchanged.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FileidMapper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Set correct alias in listener callback
 */
public class FileidAliasSyncQueueListener extends ProxySyncQueueListener {
    private static final Logger log = LogManager.getLogger(FileidAliasSyncQueueListener.class.getName());

    private final FileidMapper<String> fileid;

    public FileidAliasSyncQueueListener(final SyncQueue.Listener proxy, final FileidMapper<String> fileid) {
        super(Collections.singleton(proxy));
        this.fileid = fileid;
    }

    @Override
    public void fileStatusChanged(final Set<Path> files, final Operation operation, final FileStatusService.Status status) {
        // Keeps insertion order, and two paths resolving to the same current path give one entry.
        final Set<Path> resolved = new LinkedHashSet<>();
        for(Path file : files) {
            final Path current = current(file);
            // Null means the alias could not be reverse mapped. For operations other than delete
            // and rename, the file is dropped with a warning.
            if(null == current) {
                // Remote file was deleted or moved previously
                if(Operation.delete == operation || Operation.rename == operation) {
                    // Still send for rename, deletion
                    resolved.add(file);
                }
                else {
                    log.warn("Skip notification for {} with unresolved alias {}", file, file.getAlias());
                }
                continue;
            }
            resolved.add(current);
        }
        // If every file was dropped, the wrapped listener is not called at all.
        if(resolved.isEmpty()) {
            return;
        }
        super.fileStatusChanged(resolved, operation, status);
    }

    /**
     * Example: a path whose alias now maps to a renamed location returns that renamed path, while
     * an alias with no mapping returns null.
     */
    private Path current(final Path file) {
        if(null == file.getAlias()) {
            return file;
        }
        try {
            final Path current = fileid.reverse(file.getAlias());
            if(!current.equals(file)) {
                log.debug("Resolved current path {} for {} with alias {}", current, file, file.getAlias());
            }
            return current;
        }
        catch(NotfoundException e) {
            log.debug("Failure resolving alias {} for {}", file.getAlias(), file);
            return null;
        }
    }
}
