/*
 * Converts a queued SerializableOperation to a property list dictionary and back. The operation
 * name, local file and remote path are always written. The local and remote arguments, attributes,
 * length, checksum and application are written only when set, and deserialize restores each one
 * only if its key is present.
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
        dict.put("Operation", operation.getOperation().name());
        dict.put("Local", (NSObject) operation.getLocal().serialize(SerializerFactory.get()));
        dict.put("Remote", new RecursivePathSerializer().serialize(operation.getRemote()));
        if(operation.getArg() != null) {
            dict.put("Argument", (NSObject) operation.getArg().serialize(SerializerFactory.get()));
        }
        if(operation.getLocalArg() != null) {
            dict.put("Local Argument", (NSObject) operation.getLocalArg().serialize(SerializerFactory.get()));
        }
        if(operation.getAttr() != null) {
            dict.put("Attributes", (NSObject) operation.getAttr().serialize(SerializerFactory.get()));
        }
        // -1 means no length and is left out. For example, a length of 42 is stored as Length 42
        // and read back through withLength.
        if(operation.getLength() != -1) {
            dict.put("Length", operation.getLength());
        }
        if(operation.getChecksum() != Checksum.NONE) {
            // Only the hash string is stored; Checksum.parse rebuilds the checksum from it on
            // read.
            dict.put("Checksum", operation.getChecksum().hash);
        }
        if(operation.getApplication() != Application.notfound) {
            dict.put("Application", operation.getApplication().getIdentifier());
        }
        return dict;
    }

    @Override
    public SerializableOperation deserialize(final NSDictionary dict) {
        // Operation, Local and Remote must be present, since they are read without a containsKey
        // check. The constructor takes local, local argument, remote, argument and attributes in
        // that order, which differs from the key order used when writing.
        final SerializableOperation op = new SerializableOperation(
                Operation.valueOf(dict.objectForKey("Operation").toString()),
                new LocalDictionary().deserialize(dict.objectForKey("Local")),
                dict.containsKey("Local Argument") ? new LocalDictionary().deserialize(dict.objectForKey("Local Argument")) : null,
                new RecursivePathSerializer().deserialize((NSDictionary) dict.objectForKey("Remote")),
                dict.containsKey("Argument") ? new RecursivePathSerializer().deserialize((NSDictionary) dict.objectForKey("Argument")) : null,
                dict.containsKey("Attributes") ? new PathAttributesDictionary().deserialize(dict.objectForKey("Attributes")) : null);
        if(dict.containsKey("Length")) {
            op.withLength(dict.objectForKey("Length").toJavaObject(Long.class));
        }
        if(dict.containsKey("Checksum")) {
            op.withChecksum(Checksum.parse(dict.objectForKey("Checksum").toString()));
        }
        if(dict.containsKey("Application")) {
            op.withApplication(new Application(dict.objectForKey("Application").toString()));
        }
        return op;
    }
}
