package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the implementation named by a factory.*.class preference, preferring a constructor that takes the
 * controller.
 */
public abstract class ControllerFactory<T> extends Factory<T> {
    private static final Logger log = LogManager.getLogger(ControllerFactory.class);

    protected ControllerFactory(final String key) {
        super(key);
    }

    /**
     * The controller must not be null, because its class is read first. Each call returns a new
     * instance, and failures to instantiate are rethrown as FactoryException.
     */
    public T create(final Controller controller) {
        try {
            // Matches on the runtime class of the controller, so a constructor declared for a
            // supertype of it can be chosen.
            final Constructor<? extends T> constructor = ConstructorUtils.getMatchingAccessibleConstructor(
                    clazz, controller.getClass()
            );
            if(null == constructor) {
                log.warn("No matching constructor for parameter {}", controller.getClass());
                // Without a matching constructor the service is created with no arguments.
                return clazz.newInstance();
            }
            return constructor.newInstance(controller);
        }
        catch(InstantiationException | InvocationTargetException | IllegalAccessException e) {
            log.error("Failure loading class {}. {}", clazz, e.getMessage());
            // Exceptions thrown by the constructor itself arrive as InvocationTargetException and
            // are wrapped the same way.
            throw new FactoryException(e.getMessage(), e);
        }
    }
}
