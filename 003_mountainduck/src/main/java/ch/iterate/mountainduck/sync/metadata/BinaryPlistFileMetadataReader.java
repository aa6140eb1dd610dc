/*
 * Parses a ByteBuffer holding a binary property list into an NSDictionary. It returns null for a
 * null buffer, and also logs a warning and returns null when parsing fails with any of the caught
 * exceptions.
 */
package ch.iterate.mountainduck.sync.metadata;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinaryPlistFileMetadataReader implements FileMetadataReader<NSDictionary> {
    private static final Logger log = LogManager.getLogger(BinaryPlistFileMetadataReader.class.getName());

    @Override
    public NSDictionary read(final ByteBuffer value) {
        try {
            if(null == value) {
                return null;
            }
            // array() takes the whole backing array and ignores position and limit, so the buffer
            // must be array-backed and contain only the plist bytes.
            final NSObject dictionary = BinaryPropertyListParser.parse(value.array());
            return (NSDictionary) dictionary;
        }
        catch(ArrayIndexOutOfBoundsException | PropertyListFormatException | IllegalArgumentException | UnsupportedEncodingException e) {
            log.warn("Failure reading extended attributes for {}", value);
            return null;
        }
    }
}
