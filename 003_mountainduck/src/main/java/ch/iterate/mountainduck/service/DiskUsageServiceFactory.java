/*
 * Creates a DiskUsageService through the Factory base, which is configured with the key
 * factory.diskusageservice.class; each call to get builds a new factory and calls create.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Factory;

public class DiskUsageServiceFactory extends Factory<DiskUsageService> {
    protected DiskUsageServiceFactory() {
        super("factory.diskusageservice.class");
    }

    public static DiskUsageService get() {
        return new DiskUsageServiceFactory().create();
    }
}
