/*
 * Moves a cached path to a target and reports the outcome.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

public interface CacheRenameCallback {
    boolean rename(Path file, Path target) throws BackgroundException;
}
