/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.diagnostics;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.FactoryException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Diagnostics from setting {@code factory.reachability.diagnostics.class}, otherwise a check whose result is logged
 */
public class ReachabilityDiagnosticsFactory extends Factory<Reachability.Diagnostics> {
    private static final Logger log = LogManager.getLogger(ReachabilityDiagnosticsFactory.class.getName());

    protected ReachabilityDiagnosticsFactory() {
        super("factory.reachability.diagnostics.class");
    }

    public static Reachability.Diagnostics get() {
        try {
            return new ReachabilityDiagnosticsFactory().create();
        }
        catch(FactoryException e) {
            return bookmark -> log.warn("Reachability of {}: {}", bookmark.getHostname(),
                    ReachabilityFactory.get().isReachable(bookmark) ? "reachable" : "not reachable");
        }
    }
}
