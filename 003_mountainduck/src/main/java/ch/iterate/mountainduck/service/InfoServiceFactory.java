package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Controller;

/**
 * Builds the implementation named by the factory.infoservice.class preference, preferring a constructor
 * that takes the controller.
 */
public class InfoServiceFactory extends ControllerFactory<InfoService> {

    protected InfoServiceFactory() {
        // Preference that names the implementation; if it has no controller constructor, the
        // no-argument one is used.
        super("factory.infoservice.class");
    }

    /**
     * Each call creates a new factory and a new service instance.
     */
    public static InfoService get(final Controller controller) {
        return new InfoServiceFactory().create(controller);
    }
}
