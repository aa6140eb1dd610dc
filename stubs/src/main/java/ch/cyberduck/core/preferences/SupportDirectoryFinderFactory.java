/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.supportdirectoryfinder.class
 */
public class SupportDirectoryFinderFactory extends Factory<SupportDirectoryFinder> {

    protected SupportDirectoryFinderFactory() {
        super("factory.supportdirectoryfinder.class");
    }

    public static SupportDirectoryFinder get() {
        return new SupportDirectoryFinderFactory().create();
    }
}
