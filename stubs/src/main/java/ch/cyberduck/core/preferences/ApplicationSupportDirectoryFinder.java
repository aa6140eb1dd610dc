/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;

/**
 * Application support folder: the folder of setting application.support.path, else
 * ~/Library/Application Support/&lt;application.name&gt;
 */
public class ApplicationSupportDirectoryFinder implements SupportDirectoryFinder {

    @Override
    public Local find() {
        final Local configured = SupportDirectories.configured();
        if(null != configured) {
            return configured;
        }
        return LocalFactory.get(LocalFactory.get(System.getProperty("user.home"), "Library/Application Support"),
                SupportDirectories.name());
    }
}
