/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Accepts a bookmark that every given filter accepts
 */
public class DelegatingHostFilter implements HostFilter {

    private final HostFilter[] filters;

    public DelegatingHostFilter(final HostFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean accept(final Host host) {
        for(HostFilter filter : filters) {
            if(!filter.accept(host)) {
                return false;
            }
        }
        return true;
    }
}
