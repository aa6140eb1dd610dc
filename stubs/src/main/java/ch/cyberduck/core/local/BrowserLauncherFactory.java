/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.browserlauncher.class
 */
public class BrowserLauncherFactory extends Factory<BrowserLauncher> {

    protected BrowserLauncherFactory() {
        super("factory.browserlauncher.class");
    }

    public static BrowserLauncher get() {
        return new BrowserLauncherFactory().create();
    }
}
