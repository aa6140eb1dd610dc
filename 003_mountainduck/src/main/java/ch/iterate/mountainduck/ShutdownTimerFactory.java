package ch.iterate.mountainduck;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the implementation named by the factory.shutdowntimer.class preference, preferring a constructor
 * that takes the controller. One shared timer is handed out.
 */
public class ShutdownTimerFactory extends Factory<ShutdownTimer> {
    private static final Logger log = LogManager.getLogger(ShutdownTimerFactory.class);

    private static ShutdownTimer singleton;

    protected ShutdownTimerFactory() {
        super("factory.shutdowntimer.class");
    }

    public ShutdownTimer create(final Controller controller) {
        try {
            // Matches on the runtime class of the controller, so a constructor declared for a
            // supertype of it can be chosen.
            final Constructor<? extends ShutdownTimer> constructor = ConstructorUtils.getMatchingAccessibleConstructor(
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
            throw new FactoryException(e.getMessage(), e);
        }
    }

    /**
     * The first call creates the timer; later calls return the same instance, so a timer
     * registered at launch can be unregistered later.
     */
    public static synchronized ShutdownTimer get(final Controller controller) {
        if(null == singleton) {
            singleton = new ShutdownTimerFactory().create(controller);
        }
        return singleton;
    }
}
