package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Controller;

/**
 * Builds the implementation named by the factory.copyurlservice.class preference, preferring a constructor
 * that takes the controller.
 */
public class CopyUrlServiceFactory extends ControllerFactory<CopyUrlService> {

    protected CopyUrlServiceFactory() {
        // Preference that names the implementation; if it has no constructor for the controller,
        // its no-argument constructor is used.
        super("factory.copyurlservice.class");
    }

    /**
     * Each call creates a new factory and a new service instance.
     */
    public static CopyUrlService get(final Controller controller) {
        return new CopyUrlServiceFactory().create(controller);
    }
}
