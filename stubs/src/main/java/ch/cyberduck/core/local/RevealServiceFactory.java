/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.reveal.class
 */
public class RevealServiceFactory extends Factory<RevealService> {

    protected RevealServiceFactory() {
        super("factory.reveal.class");
    }

    public static RevealService get() {
        return new RevealServiceFactory().create();
    }
}
