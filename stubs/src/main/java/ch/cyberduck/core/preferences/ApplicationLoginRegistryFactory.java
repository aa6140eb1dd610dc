/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.local.Application;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Login items of this user. Headless on this machine: the registered applications are kept in memory.
 */
public final class ApplicationLoginRegistryFactory {
    private static final Logger log = LogManager.getLogger(ApplicationLoginRegistryFactory.class.getName());

    private static final Set<Application> registered = new LinkedHashSet<>();

    private static final ApplicationLoginRegistry registry = new ApplicationLoginRegistry() {
        @Override
        public boolean register(final Application application) {
            synchronized(registered) {
                log.info("Register login item {}", application);
                registered.add(application);
                // This stub always returns true, even when the application is already in the set,
                // because it only adds to a set held in memory.
                return true;
            }
        }

        @Override
        public boolean unregister(final Application application) {
            synchronized(registered) {
                log.info("Unregister login item {}", application);
                return registered.remove(application);
            }
        }
    };

    private ApplicationLoginRegistryFactory() {
    }

    public static ApplicationLoginRegistry get() {
        return registry;
    }
}
