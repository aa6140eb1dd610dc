/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

import java.util.EnumSet;

/**
 * Working directory after connecting
 */
public interface Home {
    /**
     * @return Root folder
     */
    static Path root() {
        return new Path(String.valueOf(Path.DELIMITER), EnumSet.of(Path.Type.volume, Path.Type.directory));
    }

    /**
     * @return Home folder or null when unknown
     */
    Path find() throws BackgroundException;
}
