/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;

/**
 * Log folder: Logs in the folder of setting application.support.path, else ~/Library/Logs/&lt;application.name&gt;.
 * Created when missing.
 */
public final class LogDirectoryFinderFactory {

    private LogDirectoryFinderFactory() {
    }

    public static SupportDirectoryFinder get() {
        return new SupportDirectoryFinder() {
            @Override
            public Local find() {
                final Local configured = SupportDirectories.configured();
                if(null != configured) {
                    return SupportDirectories.mkdir(LocalFactory.get(configured, "Logs"));
                }
                return SupportDirectories.mkdir(LocalFactory.get(LocalFactory.get(System.getProperty("user.home"), "Library/Logs"),
                        SupportDirectories.name()));
            }
        };
    }
}
