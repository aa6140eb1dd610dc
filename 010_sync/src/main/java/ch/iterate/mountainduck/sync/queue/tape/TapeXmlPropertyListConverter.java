/*
 * Converts sync operations to and from the byte records of a tape2 ObjectQueue. Each operation
 * becomes an XML property list dictionary through DefaultOperationSerializer and is written as
 * UTF-8. Bytes are parsed back into a dictionary and deserialized.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.iterate.mountainduck.sync.metadata.DefaultOperationSerializer;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.XMLPropertyListParser;
import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class TapeXmlPropertyListConverter implements ObjectQueue.Converter<SerializableOperation> {
    @Override
    public SerializableOperation from(final byte[] bytes) throws IOException {
        try {
            final NSDictionary dict = (NSDictionary) XMLPropertyListParser.parse(bytes);
            return new DefaultOperationSerializer().deserialize(dict);
        }
        catch(PropertyListFormatException | ParserConfigurationException | SAXException e) {
            // Parser failures are wrapped in IOException, the checked type that from declares.
            throw new IOException(e);
        }
    }

    @Override
    public void toStream(final SerializableOperation operation, final OutputStream bytes) throws IOException {
        final NSDictionary dict = new DefaultOperationSerializer().serialize(operation);
        IOUtils.write(dict.toXMLPropertyList(), bytes, StandardCharsets.UTF_8);
    }
}
