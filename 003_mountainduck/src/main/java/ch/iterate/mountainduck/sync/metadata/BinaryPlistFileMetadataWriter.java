/*
 * Serializes an NSDictionary into binary property list bytes in memory and wraps them in a
 * ByteBuffer positioned at zero, the form the binary plist reader above expects.
 */
package ch.iterate.mountainduck.sync.metadata;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BinaryPlistFileMetadataWriter implements FileMetadataWriter<NSDictionary> {

    @Override
    public ByteBuffer write(final NSDictionary dict) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryPropertyListWriter.write(dict, out);
        return ByteBuffer.wrap(out.toByteArray());
    }
}
