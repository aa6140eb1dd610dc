/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.bonjour;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.rendezvous.class; one instance
 */
public class RendezvousFactory extends Factory<Rendezvous> {

    private static Rendezvous instance;

    protected RendezvousFactory() {
        super("factory.rendezvous.class");
    }

    public static synchronized Rendezvous instance() {
        if(null == instance) {
            instance = new RendezvousFactory().create();
        }
        return instance;
    }
}
