/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

import java.util.Map;

/**
 * Custom metadata headers
 */
public interface Headers {
    Map<String, String> getMetadata(Path file) throws BackgroundException;

    /**
     * @return Metadata for a new file
     */
    Map<String, String> getDefault(Path file) throws BackgroundException;
}
