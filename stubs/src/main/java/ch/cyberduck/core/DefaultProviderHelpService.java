/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Help page of a protocol below the help site of setting website.help
 */
public class DefaultProviderHelpService {

    /**
     * @return URL of the help page, or the help site for no protocol
     */
    public String help(final Protocol protocol) {
        final String site = StringUtils.removeEnd(PreferencesFactory.get().getProperty("website.help"), "/");
        if(null == protocol || null == site) {
            return site;
        }
        return String.format("%s/%s", site, protocol.getIdentifier());
    }
}
