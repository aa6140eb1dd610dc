/*
 * Parses stored bytes as an XML property list and returns its root as a dictionary, or null when
 * the input is null or fails to parse.
 */
package ch.iterate.mountainduck.sync.metadata;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.XMLPropertyListParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class XmlPlistFileMetadataReader implements FileMetadataReader<NSDictionary> {
    private static final Logger log = Logger.getLogger(XmlPlistFileMetadataReader.class.getName());

    @Override
    public NSDictionary read(final ByteBuffer value) {
        try {
            if(null == value) {
                return null;
            }
            // Parses the whole backing array, not only position to limit, which matches the
            // exactly sized buffers the attribute storage returns.
            final NSObject dictionary = XMLPropertyListParser.parse(value.array());
            return (NSDictionary) dictionary;
        }
        catch(IOException | PropertyListFormatException | ParseException | ParserConfigurationException | SAXException e) {
            log.warn(String.format("Failure reading extended attributes for %s", value));
            return null;
        }
    }
}
