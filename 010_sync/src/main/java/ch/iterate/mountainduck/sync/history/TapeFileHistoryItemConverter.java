/*
 * Converts file history items to and from binary property list dictionaries for storage in a tape
 * queue. Remote, Local, Origin, Operation and Timestamp are written for every item and expected on
 * read. Application and Failure are written only when set and restored only when present.
 */
package ch.iterate.mountainduck.sync.history;

import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.serializer.LocalDictionary;
import ch.cyberduck.core.serializer.PathDictionary;
import ch.iterate.mountainduck.sync.metadata.DefaultExceptionSerializer;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;

final class TapeFileHistoryItemConverter implements ObjectQueue.Converter<FileHistory.Item> {

    @Override
    public FileHistory.Item from(byte[] bytes) throws IOException {
        try {
            final NSDictionary dict = (NSDictionary) BinaryPropertyListParser.parse(bytes);
            // Origin and Operation are stored by enum name and Timestamp as a decimal string, so
            // an unknown name or a malformed number throws IllegalArgumentException, which the
            // catch below rethrows as IOException.
            final FileHistory.Item item = new FileHistory.Item(
                new PathDictionary().deserialize(dict.objectForKey("Remote")),
                new LocalDictionary().deserialize(dict.objectForKey("Local")),
                FileHistory.Item.Origin.valueOf(dict.objectForKey("Origin").toString()),
                Operation.valueOf(dict.objectForKey("Operation").toString()),
                Long.parseLong(dict.objectForKey("Timestamp").toString()));
            if(dict.containsKey("Failure")) {
                item.failure = new DefaultExceptionSerializer().deserialize((NSDictionary) dict.objectForKey("Failure"));
            }
            if(dict.containsKey("Application")) {
                item.application = new Application(dict.objectForKey("Application").toString());
            }
            return item;
        }
        catch(PropertyListFormatException | IllegalArgumentException e) {
            // Wrapping as IOException lets the tape queue handle a bad record like any other read
            // failure.
            throw new IOException(e);
        }
    }

    @Override
    public void toStream(FileHistory.Item o, OutputStream bytes) throws IOException {
        final NSDictionary dict = new NSDictionary();
        dict.put("Local", (NSObject) o.local.serialize(SerializerFactory.get()));
        dict.put("Remote", (NSObject) o.remote.serialize(SerializerFactory.get()));
        dict.put("Origin", o.origin.name());
        dict.put("Operation", o.operation.name());
        // The timestamp is written as text, matching the Long.parseLong read in from.
        dict.put("Timestamp", String.valueOf(o.timestamp));
        if(null != o.application) {
            dict.put("Application", o.application.getIdentifier());
        }
        if(null != o.failure) {
            // The failure is serialized together with an operation built from this item's
            // operation, local and remote.
            dict.put("Failure", new DefaultExceptionSerializer().serialize(new SerializableOperation(o.operation, o.local, o.remote), o.failure));
        }
        // Writes the whole dictionary in binary plist format into the stream supplied by the
        // queue.
        BinaryPropertyListWriter.write(bytes, dict);
    }

}
