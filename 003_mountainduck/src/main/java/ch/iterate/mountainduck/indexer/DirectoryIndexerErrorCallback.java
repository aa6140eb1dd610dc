/*
 * Single-method callback that hands a BackgroundException to whoever implements error.
 */
package ch.iterate.mountainduck.indexer;

import ch.cyberduck.core.exception.BackgroundException;

public interface DirectoryIndexerErrorCallback {
    void error(BackgroundException e);
}
