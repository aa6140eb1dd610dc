/*
 * Supplies one VolumeService implementation for the whole process, chosen by the Factory base
 * class under factory.volumeservice.class.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Factory;

public class VolumeServiceFactory extends Factory<VolumeService> {
    /**
     * Built once when the class is initialised, so every get call returns this same instance.
     */
    private static final VolumeService singleton = new VolumeServiceFactory().create();

    public VolumeServiceFactory() {
        super("factory.volumeservice.class");
    }

    public static VolumeService get() {
        return singleton;
    }
}
