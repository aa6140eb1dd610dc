/*
 * Creates the cleanup service for a connect mode through the class named under the preference key
 * factory.localcachecleanupservice.<mode name>.class.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Factory;
import ch.iterate.mountainduck.fs.ConnectMode;

public class LocalCacheCleanupServiceFactory extends Factory<LocalCacheCleanupService> {

    public LocalCacheCleanupServiceFactory(final String name) {
        super(name);
    }

    public static LocalCacheCleanupService get(final ConnectMode mode) {
        // The switch has only a default branch, so every mode takes this same lookup.
        switch(mode) {
            default:
                return new LocalCacheCleanupServiceFactory(String.format("factory.localcachecleanupservice.%s.class", mode.name())).create();
        }
    }
}
