/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.bonjour;

import ch.cyberduck.core.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Multicast DNS browser of the host. This machine has no multicast DNS responder, so no service is ever found;
 * listeners are kept and told about services that {@link #resolved(String, Host)} or {@link #lost(Host)} report.
 */
public class RendezvousResponder implements Rendezvous {
    private static final Logger log = LogManager.getLogger(RendezvousResponder.class.getName());

    private final List<RendezvousListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void init() {
        log.info("No multicast DNS responder on this machine");
    }

    @Override
    public void quit() {
        log.debug("Stop browsing");
    }

    @Override
    public void addListener(final RendezvousListener listener) {
        listeners.add(listener);
    }

    protected void resolved(final String identifier, final Host bookmark) {
        for(RendezvousListener listener : listeners) {
            listener.serviceResolved(identifier, bookmark);
        }
    }

    protected void lost(final Host bookmark) {
        for(RendezvousListener listener : listeners) {
            listener.serviceLost(bookmark);
        }
    }
}
