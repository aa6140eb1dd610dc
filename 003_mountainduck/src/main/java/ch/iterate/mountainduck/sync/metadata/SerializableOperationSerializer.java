/*
 * Converts a SerializableOperation to a property-list dictionary and back; implementations choose
 * the dictionary layout.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.iterate.mountainduck.sync.queue.SerializableOperation;

import com.dd.plist.NSDictionary;

public interface SerializableOperationSerializer {

    NSDictionary serialize(SerializableOperation operation);

    SerializableOperation deserialize(NSDictionary dictionary);
}
