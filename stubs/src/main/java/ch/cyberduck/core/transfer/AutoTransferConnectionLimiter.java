/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.preferences.HostPreferencesFactory;

/**
 * Number of connections to open for transfers to a host
 */
public class AutoTransferConnectionLimiter {

    /**
     * @return Setting queue.connections.limit for the host, or the number of processors when not
     * set
     */
    public int getLimit(final Host host) {
        int limit = 0;
        try {
            limit = HostPreferencesFactory.get(host).getInteger("queue.connections.limit");
        }
        catch(RuntimeException e) {
            // Not set
        }
        if(limit > 0) {
            return limit;
        }
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }
}
