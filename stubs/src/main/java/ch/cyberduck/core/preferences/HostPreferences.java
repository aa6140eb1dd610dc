/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Host;

/**
 * Settings for one bookmark: a custom property of the bookmark overrides the global setting
 */
public class HostPreferences implements PreferencesReader {

    private final Host host;
    private final PreferencesReader proxy;

    public HostPreferences(final Host host) {
        this(host, PreferencesFactory.get());
    }

    public HostPreferences(final Host host, final PreferencesReader proxy) {
        this.host = host;
        this.proxy = proxy;
    }

    public Host getHost() {
        return host;
    }

    @Override
    public String getProperty(final String property) {
        if(null != host) {
            final String value = host.getProperty(property);
            if(null != value) {
                return value;
            }
        }
        return proxy.getProperty(property);
    }
}
