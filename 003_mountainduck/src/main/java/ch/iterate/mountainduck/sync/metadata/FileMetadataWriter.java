/*
 * Encodes a metadata value of type T into a byte buffer.
 */
package ch.iterate.mountainduck.sync.metadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FileMetadataWriter<T> {
    ByteBuffer write(T data) throws IOException;
}
