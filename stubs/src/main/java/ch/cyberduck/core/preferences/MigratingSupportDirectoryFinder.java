/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Moves the contents of a previous support folder into the new one the first time it is asked for
 */
public class MigratingSupportDirectoryFinder implements SupportDirectoryFinder {
    private static final Logger log = LogManager.getLogger(MigratingSupportDirectoryFinder.class.getName());

    private final SupportDirectoryFinder target;
    private final SupportDirectoryFinder source;

    /**
     * @param target New location
     * @param source Previous location
     */
    public MigratingSupportDirectoryFinder(final SupportDirectoryFinder target, final SupportDirectoryFinder source) {
        this.target = target;
        this.source = source;
    }

    @Override
    public Local find() {
        final Local folder = target.find();
        final Local previous = source.find();
        if(!previous.equals(folder) && previous.isDirectory() && !previous.isSymbolicLink()) {
            try {
                folder.mkdir();
                for(Local f : previous.list()) {
                    final Local moved = new Local(folder, f.getName());
                    if(!moved.exists()) {
                        log.info("Migrate {} to {}", f, moved);
                        f.rename(moved);
                    }
                }
            }
            catch(AccessDeniedException e) {
                log.warn("Failure {} migrating {} to {}", e, previous, folder);
            }
        }
        return folder;
    }
}
