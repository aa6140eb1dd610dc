/*
 * Caches a single reachable or unreachable verdict in front of a Reachability and probes it only
 * when the cached value is null. The verdict is cleared by reset or by the monitor's change
 * callback, and setReachable can force it. A monitor started once in the constructor reports
 * changes here, and each change is forwarded to every callback registered through monitor.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.diagnostics.ReachabilityFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatefulProxyingReachability implements Reachability, Reachability.Callback {
    private static final Logger log = LogManager.getLogger(StatefulProxyingReachability.class.getName());

    /**
     * Holding reference
     */
    private final Reachability proxy;

    private final Host bookmark;

    /**
     * true and false are cached verdicts, while null forces a probe on the next isReachable. The
     * state starts at true, so the first access proceeds without a probe.
     */
    private final AtomicReference<Boolean> state;

    /**
     * Registered listeners
     */
    private final Set<Callback> listeners = new HashSet<Reachability.Callback>();

    /**
     * Monitor to run for state changes
     */
    private final Reachability.Monitor monitor;

    public StatefulProxyingReachability(Host bookmark) {
        this(bookmark, ReachabilityFactory.get());
    }

    public StatefulProxyingReachability(Host bookmark, Reachability proxy) {
        this.proxy = proxy;
        this.bookmark = bookmark;
        this.state = new AtomicReference<>(true);
        // Start monitor
        this.monitor = proxy.monitor(bookmark, this).start();
    }

    @Override
    public boolean isReachable(Host bookmark) {
        final Boolean current = state.get();
        if(null == current) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Test reachability for %s", bookmark));
            }
            // The probe uses the host passed in, yet the result is stored in the one shared state,
            // so it then answers for any host asked.
            final boolean reachable = proxy.isReachable(bookmark);
            state.set(reachable);
            if(log.isDebugEnabled()) {
                log.debug(String.format("Reachability set to %s for %s", reachable, bookmark));
            }
            return reachable;
        }
        // This returns the value read above or the local probe result, so a reset or change
        // made concurrently cannot lead to unboxing a null.
        return current;
    }

    public void setReachable(final boolean reachable) {
        if(log.isWarnEnabled()) {
            log.warn(String.format("Set reachability to %s", reachable));
        }
        this.state.set(reachable);
    }

    public StatefulProxyingReachability reset() {
        // Set state undefined. Will verify by next access attempt
        this.state.set(null);
        return this;
    }

    @Override
    public Monitor monitor(final Host bookmark, final Callback callback) {
        // The host argument is ignored: every caller gets the one monitor started in the
        // constructor, and its callback joins the listener set, where duplicates collapse.
        listeners.add(callback);
        return monitor;
    }

    @Override
    public void change() {
        // when state changing, mark as undefined
        if(log.isInfoEnabled()) {
            log.info(String.format("Reset reachability for %s", bookmark));
        }
        // Because the state is cleared first, a listener that calls isReachable from its change
        // callback triggers a fresh probe instead of reading the old verdict.
        state.set(null);
        for(Callback l : listeners) {
            if(log.isDebugEnabled()) {
                log.debug(String.format("Notify %s", l));
            }
            l.change();
        }
    }
}
