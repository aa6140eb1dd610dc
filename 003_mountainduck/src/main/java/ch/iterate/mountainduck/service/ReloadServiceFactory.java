/*
 * Supplies a ReloadService whose class is looked up by the key factory.reloadservice.class; each
 * get call builds a fresh factory, so nothing is cached between calls.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Factory;

public class ReloadServiceFactory extends Factory<ReloadService> {
    protected ReloadServiceFactory() {
        super("factory.reloadservice.class");
    }

    public static ReloadService get() {
        return new ReloadServiceFactory().create();
    }
}
