/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.applicationresourcesfinder.class
 */
public class ApplicationResourcesFinderFactory extends Factory<ApplicationResourcesFinder> {

    protected ApplicationResourcesFinderFactory() {
        super("factory.applicationresourcesfinder.class");
    }

    public static ApplicationResourcesFinder get() {
        return new ApplicationResourcesFinderFactory().create();
    }
}
