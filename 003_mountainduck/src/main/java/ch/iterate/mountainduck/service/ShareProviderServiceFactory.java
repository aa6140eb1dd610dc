package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Controller;

/**
 * Builds the implementation named by the factory.shareproviderservice.class preference, preferring a constructor
 * that takes the controller.
 */
public class ShareProviderServiceFactory extends ControllerFactory<ShareProviderService> {

    protected ShareProviderServiceFactory() {
        // Preference that names the implementation class; if it has no constructor for the
        // controller, the no-argument one is used.
        super("factory.shareproviderservice.class");
    }

    /**
     * Each call creates a new factory and a new service instance.
     */
    public static ShareProviderService get(final Controller controller) {
        return new ShareProviderServiceFactory().create(controller);
    }
}
