/*
 * Wraps a reachability provider and records each host test on the audit.reachability logger.
 * Reachable checks and monitor registration pass through without logging.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.exception.BackgroundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingReachability implements Reachability {
    private static final Logger audit = LogManager.getLogger("audit.reachability");

    private final Reachability proxy;

    public LoggingReachability(final Reachability proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean isReachable(final Host bookmark) {
        // Calls the wrapped provider's own isReachable, so these checks never go through the
        // audited test here.
        return proxy.isReachable(bookmark);
    }

    @Override
    public void test(final Host bookmark) throws BackgroundException {
        audit.info("test {}", bookmark);
        try {
            proxy.test(bookmark);
        }
        catch(BackgroundException e) {
            // The original exception is rethrown unchanged after logging, so callers see the same
            // failure.
            audit.warn("failure {} for {}", e, bookmark);
            throw e;
        }
    }

    @Override
    public Monitor monitor(final Host bookmark, final Callback callback) {
        return proxy.monitor(bookmark, callback);
    }
}
