/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.applicationlauncher.class
 */
public class ApplicationLauncherFactory extends Factory<ApplicationLauncher> {

    protected ApplicationLauncherFactory() {
        super("factory.applicationlauncher.class");
    }

    public static ApplicationLauncher get() {
        return new ApplicationLauncherFactory().create();
    }
}
