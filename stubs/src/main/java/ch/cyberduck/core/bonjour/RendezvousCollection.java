/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.bonjour;

import ch.cyberduck.core.AbstractHostCollection;
import ch.cyberduck.core.Host;

/**
 * Services found on the local network, in memory
 */
public class RendezvousCollection extends AbstractHostCollection implements RendezvousListener {

    private static RendezvousCollection DEFAULT_COLLECTION;

    public static synchronized RendezvousCollection defaultCollection() {
        if(null == DEFAULT_COLLECTION) {
            DEFAULT_COLLECTION = new RendezvousCollection(RendezvousFactory.instance());
        }
        return DEFAULT_COLLECTION;
    }

    public RendezvousCollection(final Rendezvous rendezvous) {
        rendezvous.addListener(this);
    }

    @Override
    public void serviceResolved(final String identifier, final Host bookmark) {
        if(null == this.lookup(bookmark.getUuid())) {
            this.add(bookmark);
        }
    }

    @Override
    public void serviceLost(final Host bookmark) {
        this.remove(bookmark);
    }

    @Override
    public boolean allowsEdit() {
        return false;
    }

    @Override
    public boolean allowsDelete() {
        return false;
    }
}
