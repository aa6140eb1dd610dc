/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.localsupportdirectoryfinder.class; the support folder for files kept on this
 * machine only
 */
public class LocalSupportDirectoryFinderFactory extends Factory<SupportDirectoryFinder> {

    protected LocalSupportDirectoryFinderFactory() {
        super("factory.localsupportdirectoryfinder.class");
    }

    public static SupportDirectoryFinder get() {
        return new LocalSupportDirectoryFinderFactory().create();
    }
}
