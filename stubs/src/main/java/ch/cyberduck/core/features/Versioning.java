/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

/**
 * Previous versions of files
 */
public interface Versioning {
    VersioningConfiguration getConfiguration(Path container) throws BackgroundException;

    /**
     * Keep the current contents as a previous version
     *
     * @return True when a version was saved
     */
    boolean save(Path file) throws BackgroundException;

    /**
     * Make the version the current contents
     */
    void revert(Path version) throws BackgroundException;
}
