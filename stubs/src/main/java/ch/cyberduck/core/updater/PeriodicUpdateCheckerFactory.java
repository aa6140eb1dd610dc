/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.updater;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.updater.class, made with the controller
 */
public class PeriodicUpdateCheckerFactory extends Factory<PeriodicUpdateChecker> {

    protected PeriodicUpdateCheckerFactory() {
        super("factory.updater.class");
    }

    public static PeriodicUpdateChecker get(final Controller controller) {
        return new PeriodicUpdateCheckerFactory().create(controller);
    }
}
