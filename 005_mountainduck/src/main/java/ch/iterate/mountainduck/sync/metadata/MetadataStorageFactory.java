/*
 * Builds a new factory on each get call and creates the MetadataStorage implementation named by
 * the factory.metadatastorage.class preference.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Factory;

public class MetadataStorageFactory extends Factory<MetadataStorage> {
    protected MetadataStorageFactory() {
        super("factory.metadatastorage.class");
    }

    public static MetadataStorage get() {
        return new MetadataStorageFactory().create();
    }
}
