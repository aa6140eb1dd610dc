/*
 * Creates the FileHistory implementation named by the preference factory.sync.history.class and
 * loads it by reflection. get builds a new factory on each call, so each call yields a new
 * instance. A constructor that accepts the directory is preferred, with the no-argument
 * constructor as fallback. Class loading and construction failures are logged and rethrown as
 * FactoryException.
 */
package ch.iterate.mountainduck.sync.history;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileHistoryFactory extends Factory<FileHistory> {
    private static final Logger log = LogManager.getLogger(FileHistoryFactory.class.getName());

    protected FileHistoryFactory() {
        super("factory.sync.history.class");
    }

    public static FileHistory get(final Local directory) {
        return new FileHistoryFactory().create(directory);
    }

    private FileHistory create(final Local directory) {
        String clazz = PreferencesFactory.get().getProperty("factory.sync.history.class");
        // A missing property stops creation with FactoryException before any class is loaded.
        if(null == clazz) {
            throw new FactoryException(String.format("No implementation given for factory %s", this.getClass().getSimpleName()));
        }
        try {
            final Class<FileHistory> type = (Class<FileHistory>) Class.forName(clazz);
            // Matching uses the runtime class of directory with assignable parameter rules, so a
            // constructor declared for Local also matches a subclass instance.
            final Constructor<FileHistory> constructor = ConstructorUtils.getMatchingAccessibleConstructor(type, new Class[]{directory.getClass()});
            if(null == constructor) {
                log.warn("No matching constructor for parameter {}", directory.getClass());
                // This is the fallback to the no-argument constructor. If that constructor is
                // missing or inaccessible, the resulting InstantiationException or
                // IllegalAccessException ends in FactoryException below.
                return type.newInstance();
            }
            return constructor.newInstance(directory);
        }
        catch(InvocationTargetException | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            log.error("Failure loading class {}. {}", clazz, e.getMessage());
            throw new FactoryException();
        }
    }
}
