/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.diagnostics;

import ch.cyberduck.core.Host;

/**
 * Always reachable, never changes
 */
public class DisabledReachability implements Reachability {

    @Override
    public boolean isReachable(final Host bookmark) {
        return true;
    }

    @Override
    public void test(final Host bookmark) {
        //
    }

    @Override
    public Monitor monitor(final Host bookmark, final Callback callback) {
        return new Monitor() {
            @Override
            public Monitor start() {
                return this;
            }

            @Override
            public Monitor stop() {
                return this;
            }
        };
    }
}
