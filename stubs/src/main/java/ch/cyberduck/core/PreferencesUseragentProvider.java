/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * User agent from the application name and version settings
 */
public class PreferencesUseragentProvider {

    public String get() {
        final String name = StringUtils.defaultIfBlank(PreferencesFactory.get().getProperty("application.name"), "Application");
        final String version = PreferencesFactory.get().getProperty("application.version");
        final String agent = StringUtils.isBlank(version) ? name : String.format("%s/%s", name, version);
        return String.format("%s (%s/%s) (%s)", StringUtils.remove(agent, ' '), System.getProperty("os.name"),
                System.getProperty("os.version"), System.getProperty("os.arch"));
    }
}
