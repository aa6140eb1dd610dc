/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.applicationfinder.class
 */
public class ApplicationFinderFactory extends Factory<ApplicationFinder> {

    protected ApplicationFinderFactory() {
        super("factory.applicationfinder.class");
    }

    public static ApplicationFinder get() {
        return new ApplicationFinderFactory().create();
    }
}
