package ch.iterate.mountainduck.fs.buffer;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.io.Buffer;

/**
 * Factory for file marker buffers
 */
public interface MarkerBufferFactory extends Buffer.Factory {
    /**
     * Narrows the return type so callers get the range-tracking API.
     */
    @Override
    MarkerBuffer create(Path file);
}
