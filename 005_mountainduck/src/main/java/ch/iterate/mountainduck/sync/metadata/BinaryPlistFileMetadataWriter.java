/*
 * Encodes a metadata dictionary as a binary property list in memory and returns the bytes wrapped
 * in a buffer, the form BinaryPlistFileMetadataReader decodes.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class BinaryPlistFileMetadataWriter implements FileMetadataWriter<NSDictionary> {

    @Override
    public ByteBuffer write(final Local file, final NSDictionary dict) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryPropertyListWriter.write(out, dict);
        return ByteBuffer.wrap(out.toByteArray());
    }
}
