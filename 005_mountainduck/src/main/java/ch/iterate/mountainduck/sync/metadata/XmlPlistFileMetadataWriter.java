/*
 * Encodes a dictionary as UTF-8 XML property-list bytes, the form the XML plist reader parses; the
 * file argument is unused.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;

import com.dd.plist.NSDictionary;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class XmlPlistFileMetadataWriter implements FileMetadataWriter<NSDictionary> {
    @Override
    public ByteBuffer write(final Local file, final NSDictionary dict) {
        final String xml = dict.toXMLPropertyList();
        return ByteBuffer.wrap(xml.getBytes(StandardCharsets.UTF_8));
    }
}
