/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import org.apache.commons.lang3.StringUtils;

/**
 * Application lookup. Without a launch services database on this machine, an application is known by its identifier
 * only and its name is the identifier.
 */
public class LaunchServicesApplicationFinder implements ApplicationFinder {

    @Override
    public Application getDescription(final String identifier) {
        if(StringUtils.isBlank(identifier)) {
            return Application.notfound;
        }
        // Any non-blank identifier counts as found here, unlike the real finder, which gives
        // notfound for an application that is not installed.
        return new Application(identifier, identifier);
    }
}
