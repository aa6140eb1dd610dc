/*
 * Builds a FileHistory for a local directory by reading an implementation class name from the
 * preferences and calling that class's one-argument constructor reflectively. The static get makes
 * a new factory on each call, so nothing is kept between lookups.
 */
package ch.iterate.mountainduck.sync.history;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.log4j.Logger;

public class FileHistoryFactory extends Factory<FileHistory> {
    private static final Logger log = Logger.getLogger(FileHistoryFactory.class.getName());

    protected FileHistoryFactory() {
        super("factory.sync.history.class");
    }

    public static FileHistory get(final Local directory) {
        return new FileHistoryFactory().create(directory);
    }

    private FileHistory create(Local directory) {
        final String clazz = PreferencesFactory.get().getProperty("factory.sync.history.class");
        // If the preference is unset, this fails at once with a FactoryException naming this
        // factory, before any class is loaded.
        if(null == clazz) {
            throw new FactoryException(String.format("No implementation given for factory %s", this.getClass().getSimpleName()));
        }
        try {
            final Class<FileHistory> type = (Class<FileHistory>) Class.forName(clazz);
            // The constructor is matched against the runtime class of directory, so a constructor
            // declared for Local or one of its supertypes also qualifies.
            final Constructor<FileHistory> constructor = ConstructorUtils.getMatchingAccessibleConstructor(type, new Class<?>[]{directory.getClass()});
            return constructor.newInstance(new Object[]{
                    directory
            });
        }
        catch(InvocationTargetException | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Class loading, access and constructor failures are logged with the class name and
            // then turned into a FactoryException.
            log.error(String.format("Failure loading callback class %s. %s", clazz, e.getMessage()));
            throw new FactoryException();
        }
    }
}
