/*
 * Implements MetadataStorage with nothing behind it: set discards the bytes, get returns null, and
 * delete does nothing, and none of them throws.
 */
package ch.iterate.mountainduck.sync.metadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DisabledMetadataStorage<File> implements MetadataStorage<File> {

    @Override
    public void set(final File file, final Key key, final ByteBuffer value) throws IOException {
    }

    @Override
    public ByteBuffer get(final File file, final Key key) throws IOException {
        return null;
    }

    @Override
    public void delete(final File file, final Key key) throws IOException {
    }
}
