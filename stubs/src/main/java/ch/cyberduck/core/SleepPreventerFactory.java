/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Implementation from setting factory.sleeppreventer.class
 */
public class SleepPreventerFactory extends Factory<SleepPreventer> {

    protected SleepPreventerFactory() {
        super("factory.sleeppreventer.class");
    }

    public static SleepPreventer get() {
        return new SleepPreventerFactory().create();
    }
}
