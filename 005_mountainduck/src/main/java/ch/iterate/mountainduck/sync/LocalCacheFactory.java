/*
 * Creates the local cache implementation named by the factory.sync.cache.class preference. It
 * loads that class by reflection and passes the controller, volume, cache directory, file id
 * mapper and metadata service to its constructor.
 */
package ch.iterate.mountainduck.sync;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.sync.cache.LocalCache;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.log4j.Logger;

public class LocalCacheFactory extends Factory<LocalCache<?>> {
    private static final Logger log = Logger.getLogger(LocalCacheFactory.class.getName());

    protected LocalCacheFactory() {
        super("factory.sync.cache.class");
    }

    /**
     * Builds a fresh factory on each call, so the preference is read again every time. All five
     * arguments must be non-null because their runtime classes select the constructor.
     */
    public static <Inode> LocalCache<Inode> get(final Controller controller,
                                                final Filesystem volume,
                                                final Local directory,
                                                final FileidMapper<?> fileid,
                                                final MetadataService<?> metadata) {
        return new LocalCacheFactory().create(controller, volume, directory, fileid, metadata);
    }

    private <Inode> LocalCache<Inode> create(final Controller controller,
                                             final Filesystem volume,
                                             final Local directory,
                                             final FileidMapper<?> fileid,
                                             final MetadataService<?> metadata) {
        final String clazz = PreferencesFactory.get().getProperty("factory.sync.cache.class");
        // An unset preference fails straight away, with a message naming the factory.
        if(null == clazz) {
            throw new FactoryException(String.format("No implementation given for factory %s", this.getClass().getSimpleName()));
        }
        try {
            final Class<LocalCache<Inode>> cacheClass = (Class<LocalCache<Inode>>) Class.forName(clazz);
            // Constructor lookup uses the runtime classes of the arguments, and ConstructorUtils
            // accepts assignment-compatible parameter types. A constructor declared with
            // supertypes or interfaces such as Filesystem therefore still matches.
            final Constructor<LocalCache<Inode>> constructor = ConstructorUtils.getMatchingAccessibleConstructor(cacheClass,
                    controller.getClass(), volume.getClass(), directory.getClass(), fileid.getClass(), metadata.getClass());
            return constructor.newInstance(controller, volume, directory, fileid, metadata);
        }
        catch(InvocationTargetException | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Reflection failures are only logged here. Control then falls through to the
            // FactoryException below, which carries no message, so the cause is found only in the
            // log.
            log.error(String.format("Failure loading callback class %s. %s", clazz, e.getMessage()));
        }
        throw new FactoryException();
    }
}
