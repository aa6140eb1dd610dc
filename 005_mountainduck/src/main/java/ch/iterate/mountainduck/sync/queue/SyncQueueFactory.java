/*
 * Builds the sync queue class named by the factory.sync.queue.class preference through reflection
 * and wraps the result in a LoggingSyncQueue. The static get method creates a one-off factory and
 * calls create. create loads the class, finds an accessible constructor that matches the runtime
 * classes of the eight collaborators, and invokes it with them in a fixed order. A missing
 * preference or a reflective failure is raised as a FactoryException.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FilesystemOperationsErrorCallback;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.SyncOperations;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncQueueFactory extends Factory<SyncQueue> {
    private static final Logger log = LogManager.getLogger(SyncQueueFactory.class.getName());

    protected SyncQueueFactory() {
        // Hands the same preference key to the base Factory. create then reads that key again
        // itself.
        super("factory.sync.queue.class");
    }

    public static SyncQueue get(final SyncOperations sync,
                                final SessionPool fs,
                                final MetadataService<Path> metadata,
                                final FileHistory history,
                                final CacheCallbacks cache,
                                final MountResolver mount,
                                final FilesystemOperationsErrorCallback error,
                                final SyncQueue.Listener listener) {
        return new SyncQueueFactory().create(sync, fs, metadata, history, cache, mount, error, listener);
    }

    private SyncQueue create(final SyncOperations sync,
                             final SessionPool fs,
                             final MetadataService<Path> metadata,
                             final FileHistory history,
                             final CacheCallbacks cache,
                             final MountResolver mount,
                             final FilesystemOperationsErrorCallback error,
                             final SyncQueue.Listener listener) {
        // The value is null when the preference is unset, and the factory fails at once with a
        // message naming the factory class.
        String clazz = PreferencesFactory.get().getProperty("factory.sync.queue.class");
        if(null == clazz) {
            throw new FactoryException(String.format("No implementation given for factory %s",
                    this.getClass().getSimpleName()));
        }
        try {
            final Class<SyncQueue> name = (Class<SyncQueue>) Class.forName(clazz);
            // Matching uses the runtime class of each argument, so a constructor declared with
            // interface or supertype parameters still matches as long as every argument can be
            // assigned to it. A null collaborator throws NullPointerException from getClass before
            // any lookup takes place.
            final Constructor<SyncQueue> constructor = ConstructorUtils.getMatchingAccessibleConstructor(
                    name, sync.getClass(), fs.getClass(), metadata.getClass(), history.getClass(),
                    cache.getClass(), mount.getClass(), error.getClass(), listener.getClass()
            );
            // The logging decorator is applied on this single success path, so every queue this
            // factory returns is wrapped no matter which class is configured.
            return new LoggingSyncQueue(constructor.newInstance(
                    sync, fs, metadata, history, cache, mount, error, listener
            ));
        }
        catch(InvocationTargetException | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // The FactoryException below is created without a message or cause, so this log line
            // is the only record of the class name and the reason it failed.
            log.error("Failure loading class {}. {}", clazz, e.getMessage());
            throw new FactoryException();
        }
    }
}
