/*
 * Converts a SerializableOperation to and from an NSDictionary with fixed string keys, so queued
 * operations can be stored as metadata. serialize writes only the fields that are set. deserialize
 * rebuilds the operation from the constructor keys and then applies the optional Length, Checksum,
 * Application and Timestamp keys through the with-methods.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.SerializerFactory;
import ch.cyberduck.core.io.Checksum;
import ch.cyberduck.core.local.Application;
import ch.cyberduck.core.serializer.LocalDictionary;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.iterate.mountainduck.sync.queue.Operation;
import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class DefaultOperationSerializer implements SerializableOperationSerializer {

    @Override
    public NSDictionary serialize(final SerializableOperation operation) {
        final NSDictionary dict = new NSDictionary();
        // Timestamp and Operation (the enum constant name) are always written; each key below is
        // skipped when its value is null or at its unset marker.
        dict.put("Timestamp", operation.getTimestamp());
        dict.put("Operation", operation.getOperation().name());
        if(operation.getLocal() != null) {
            dict.put("Local", (NSObject) operation.getLocal().serialize(SerializerFactory.get()));
        }
        if(operation.getRemote() != null) {
            dict.put("Remote", new RecursivePathSerializer().serialize(operation.getRemote()));
        }
        if(operation.getArg() != null) {
            dict.put("Argument", (NSObject) operation.getArg().serialize(SerializerFactory.get()));
        }
        if(operation.getLocalArg() != null) {
            dict.put("Local Argument", (NSObject) operation.getLocalArg().serialize(SerializerFactory.get()));
        }
        if(operation.getAttr() != null) {
            dict.put("Attributes", (NSObject) operation.getAttr().serialize(SerializerFactory.get()));
        }
        // A length of -1 and Application.notfound mean unset, so both are left out and deserialize
        // then leaves those fields as the constructor sets them.
        if(operation.getLength() != -1L) {
            dict.put("Length", operation.getLength());
        }
        if(operation.getApplication() != Application.notfound) {
            dict.put("Application", operation.getApplication().getIdentifier());
        }
        return dict;
    }

    @Override
    public SerializableOperation deserialize(final NSDictionary dict) {
        // Operation is the only key that must be present: a missing key fails on toString of null,
        // and a name matching no Operation constant makes valueOf throw IllegalArgumentException.
        // Optional constructor keys that are absent pass null.
        SerializableOperation op = new SerializableOperation(
                Operation.valueOf(dict.objectForKey("Operation").toString()),
                dict.containsKey("Local") ? new LocalDictionary().deserialize(dict.objectForKey("Local")) : null,
                dict.containsKey("Local Argument") ? new LocalDictionary().deserialize(dict.objectForKey("Local Argument")) : null,
                dict.containsKey("Remote") ? new RecursivePathSerializer().deserialize((NSDictionary) dict.objectForKey("Remote")) : null,
                dict.containsKey("Argument") ? new RecursivePathSerializer().deserialize((NSDictionary) dict.objectForKey("Argument")) : null,
                dict.containsKey("Attributes") ? new PathAttributesDictionary().deserialize(dict.objectForKey("Attributes")) : null);
        // Each optional key is applied only when present, so a dictionary without Timestamp keeps
        // the timestamp the constructor gives the operation.
        if(dict.containsKey("Length")) {
            op.withLength(dict.objectForKey("Length").toJavaObject(Long.class));
        }
        if(dict.containsKey("Checksum")) {
            op.withChecksum(Checksum.parse(dict.objectForKey("Checksum").toString()));
        }
        if(dict.containsKey("Application")) {
            op.withApplication(new Application(dict.objectForKey("Application").toString()));
        }
        if(dict.containsKey("Timestamp")) {
            op.withTimestamp(dict.objectForKey("Timestamp").toJavaObject(Long.class));
        }
        return op;
    }
}
