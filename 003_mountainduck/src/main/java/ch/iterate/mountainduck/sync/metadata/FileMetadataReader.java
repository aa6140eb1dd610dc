/*
 * Decodes a metadata value of type T from a byte buffer.
 */
package ch.iterate.mountainduck.sync.metadata;

import java.nio.ByteBuffer;

public interface FileMetadataReader<T> {
    T read(ByteBuffer buffer);
}
