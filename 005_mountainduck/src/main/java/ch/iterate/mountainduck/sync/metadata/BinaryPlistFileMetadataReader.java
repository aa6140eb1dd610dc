/*
 * Decodes a metadata value stored as a binary property list into a dictionary, returning null for
 * an absent or unreadable value instead of throwing.
 */
package ch.iterate.mountainduck.sync.metadata;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class BinaryPlistFileMetadataReader implements FileMetadataReader<NSDictionary> {
    private static final Logger log = Logger.getLogger(BinaryPlistFileMetadataReader.class.getName());

    @Override
    public NSDictionary read(final ByteBuffer value) {
        try {
            if(null == value) {
                return null;
            }
            // Parses the whole backing array and ignores the buffer's position and limit, so the
            // buffer must be array-backed and hold exactly the encoded bytes.
            return (NSDictionary) BinaryPropertyListParser.parse(value.array());
        }
        catch(ArrayIndexOutOfBoundsException | PropertyListFormatException | IllegalArgumentException | UnsupportedEncodingException e) {
            log.warn(String.format("Failure reading extended attributes for %s", value));
            return null;
        }
    }
}
