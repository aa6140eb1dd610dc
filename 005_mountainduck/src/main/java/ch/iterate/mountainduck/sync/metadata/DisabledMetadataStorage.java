/*
 * Storage that keeps nothing: set and delete discard their input, get always returns null, and
 * none of its methods throw despite the declared IOException.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DisabledMetadataStorage implements MetadataStorage {

    @Override
    public void set(final Local file, final Key key, final ByteBuffer value) throws IOException {
        // No op
    }

    @Override
    public ByteBuffer get(final Local file, final Key key) throws IOException {
        return null;
    }

    @Override
    public void delete(final Local file, final Key key) throws IOException {
    }

    @Override
    public void close() {
    }
}
