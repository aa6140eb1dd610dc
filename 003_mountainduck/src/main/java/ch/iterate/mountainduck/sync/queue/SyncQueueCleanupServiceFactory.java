/*
 * Creates the SyncQueueCleanupService implementation for a connect mode. get builds a property key
 * from the mode's name, factory.syncqueuecleanupservice.<name>.class, and the Factory base creates
 * a new instance from it on every call.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Factory;
import ch.iterate.mountainduck.fs.ConnectMode;

public class SyncQueueCleanupServiceFactory extends Factory<SyncQueueCleanupService> {

    public SyncQueueCleanupServiceFactory(final String property) {
        super(property);
    }

    public static SyncQueueCleanupService get(final ConnectMode mode) {
        // The switch has only a default branch, so every mode takes the same lookup path.
        switch(mode) {
            default: {
                return new SyncQueueCleanupServiceFactory(String.format("factory.syncqueuecleanupservice.%s.class", mode.name())).create();
            }
        }
    }
}
