/*
 * Converts queue operations to and from binary property list dictionaries and leaves the
 * dictionary layout to DefaultOperationSerializer.
 */
package ch.iterate.mountainduck.sync.queue.tape;

import ch.iterate.mountainduck.sync.metadata.DefaultOperationSerializer;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListFormatException;
import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;

public class TapeBinaryPropertyListConverter implements ObjectQueue.Converter<SerializableOperation> {

    @Override
    public SerializableOperation from(final byte[] bytes) throws IOException {
        try {
            final NSDictionary dict = (NSDictionary) BinaryPropertyListParser.parse(bytes);
            return new DefaultOperationSerializer().deserialize(dict);
        }
        catch(PropertyListFormatException | IllegalArgumentException e) {
            // Parse and argument errors become IOException, so the tape queue treats a bad record
            // as a read failure.
            throw new IOException(e);
        }
    }

    @Override
    public void toStream(final SerializableOperation o, OutputStream bytes) throws IOException {
        final NSDictionary dict = new DefaultOperationSerializer().serialize(o);
        // Writes the dictionary in binary plist format into the queue's output stream.
        BinaryPropertyListWriter.write(bytes, dict);
    }

}
