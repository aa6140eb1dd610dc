/*
 * Builds the local cache implementation named by the preference factory.sync.cache.class through
 * reflection and wraps it in LoggingLocalCache. Each call to get creates a new factory and a new
 * cache instance. A missing class name or a failed load ends in FactoryException.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FileidMapper;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalCacheFactory extends Factory<LocalCache<?>> {
    private static final Logger log = LogManager.getLogger(LocalCacheFactory.class.getName());

    protected LocalCacheFactory() {
        super("factory.sync.cache.class");
    }

    public static <Inode> LocalCache<Inode> get(final Controller controller, final Host bookmark,
                                                final Local directory, final FileidMapper<?> fileid,
                                                final MetadataService<Local> metadata) {
        return new LocalCacheFactory().create(controller, bookmark, directory, fileid, metadata);
    }

    @SuppressWarnings("unchecked")
    private <Inode> LocalCache<Inode> create(final Controller controller, final Host bookmark,
                                             final Local directory, final FileidMapper<?> fileid,
                                             final MetadataService<Local> metadata) {
        final String clazz = PreferencesFactory.get().getProperty("factory.sync.cache.class");
        // An unset preference fails at once with a message naming this factory.
        if(null == clazz) {
            throw new FactoryException(String.format("No implementation given for factory %s", this.getClass().getSimpleName()));
        }
        try {
            final Class<LocalCache<Inode>> type = (Class<LocalCache<Inode>>) Class.forName(clazz);
            // The constructor is matched on the runtime classes of the five arguments. The
            // implementation therefore needs an accessible constructor whose parameters, in this
            // order, accept those classes or their supertypes.
            final Constructor<LocalCache<Inode>> constructor = ConstructorUtils.getMatchingAccessibleConstructor(type,
                    controller.getClass(), bookmark.getClass(), directory.getClass(), fileid.getClass(), metadata.getClass());
            // Every implementation is returned behind LoggingLocalCache, never directly.
            return new LoggingLocalCache<>(constructor.newInstance(controller, bookmark, directory, fileid, metadata));
        }
        catch(InvocationTargetException | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // The cause is logged here because the FactoryException that follows carries no
            // message or cause.
            log.error("Failure loading class {}. {}", clazz, e.getMessage());
            throw new FactoryException();
        }
    }
}
