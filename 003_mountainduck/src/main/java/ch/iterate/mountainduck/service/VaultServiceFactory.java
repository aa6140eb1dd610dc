package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Controller;

/**
 * Builds the implementation named by the factory.vaultservice.class preference, preferring a constructor
 * that takes the controller.
 */
public class VaultServiceFactory extends ControllerFactory<VaultService> {

    protected VaultServiceFactory() {
        // Preference that names the implementation; if it has no controller constructor, the
        // no-argument one is used.
        super("factory.vaultservice.class");
    }

    /**
     * Each call creates a new factory and a new service instance.
     */
    public static VaultService get(final Controller controller) {
        return new VaultServiceFactory().create(controller);
    }
}
