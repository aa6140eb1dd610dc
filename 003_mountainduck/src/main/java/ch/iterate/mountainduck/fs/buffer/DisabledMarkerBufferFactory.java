/*
 * Creates marker file buffers with a zero limit, so a write at any non-negative offset buffers
 * nothing.
 */
package ch.iterate.mountainduck.fs.buffer;

import ch.cyberduck.core.Path;

public class DisabledMarkerBufferFactory implements MarkerBufferFactory {
    @Override
    public MarkerBuffer create(final Path file) {
        return new MarkerFileBuffer(file).withLimit(0L);
    }
}
