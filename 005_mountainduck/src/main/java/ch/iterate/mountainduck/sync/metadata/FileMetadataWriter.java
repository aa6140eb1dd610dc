/*
 * Encodes a metadata value of type T for a file into bytes.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FileMetadataWriter<T> {

    ByteBuffer write(Local file, T dictionary) throws IOException;
}
