/*
 * Parses an XML property list held in a byte buffer into a dictionary. It returns null for a null
 * buffer, and for bytes the parser rejects after logging a warning.
 */
package ch.iterate.mountainduck.sync.metadata;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.XMLPropertyListParser;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class XmlPlistFileMetadataReader implements FileMetadataReader<NSDictionary> {
    private static final Logger log = LogManager.getLogger(XmlPlistFileMetadataReader.class.getName());

    public XmlPlistFileMetadataReader() {
    }

    @Override
    public NSDictionary read(final ByteBuffer value) {
        try {
            if(null == value) {
                return null;
            }
            // The whole backing array is parsed, so the buffer must be array-backed and the plist
            // must fill it from start to end; a root that is not a dictionary makes the cast throw
            // ClassCastException, which is not caught here.
            final NSObject dictionary = XMLPropertyListParser.parse(value.array());
            return (NSDictionary) dictionary;
        }
        catch(IOException | PropertyListFormatException | ParserConfigurationException | SAXException e) {
            log.warn("Failure reading extended attributes for {}", value);
            return null;
        }
    }
}
