package ch.iterate.mountainduck;

import ch.cyberduck.core.Controller;
import ch.iterate.mountainduck.service.ControllerFactory;

/**
 * Builds the implementation named by the factory.shutdowntimer.class preference, preferring a constructor
 * that takes the controller. One shared timer is handed out.
 */
public class ShutdownTimerFactory extends ControllerFactory<ShutdownTimer> {

    /**
     * Read and written only inside the synchronized get, under the class lock.
     */
    private static ShutdownTimer singleton;

    protected ShutdownTimerFactory() {
        super("factory.shutdowntimer.class");
    }

    /**
     * The first call creates the timer; later calls return the same instance, so a timer
     * registered at launch can be unregistered later.
     */
    public static synchronized ShutdownTimer get(final Controller controller) {
        if(null == singleton) {
            // Only the first caller's controller is used to build the timer; controllers passed
            // later are ignored.
            singleton = new ShutdownTimerFactory().create(controller);
        }
        return singleton;
    }
}
