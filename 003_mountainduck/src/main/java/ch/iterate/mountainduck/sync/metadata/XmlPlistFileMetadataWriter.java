/*
 * Serializes a metadata dictionary as XML property list text in UTF-8.
 */
package ch.iterate.mountainduck.sync.metadata;

import com.dd.plist.NSDictionary;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class XmlPlistFileMetadataWriter implements FileMetadataWriter<NSDictionary> {

    @Override
    public ByteBuffer write(final NSDictionary dict) {
        final String xml = dict.toXMLPropertyList();
        // The wrapped buffer starts at position zero and spans the whole array, which is the form
        // the reader parses.
        return ByteBuffer.wrap(xml.getBytes(StandardCharsets.UTF_8));
    }
}
