/*
 * Builds the MetadataStorage implementation named by the "factory.metadatastorage.class"
 * preference, with a new factory on each get call.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Factory;

public class MetadataStorageFactory extends Factory<MetadataStorage> {

    protected MetadataStorageFactory() {
        super("factory.metadatastorage.class");
    }

    public static <File> MetadataStorage<File> get() {
        return new MetadataStorageFactory().create();
    }
}
