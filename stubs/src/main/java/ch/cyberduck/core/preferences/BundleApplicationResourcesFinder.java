/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Resources folder of the application bundle. On this machine the folder of setting application.resources.path, else
 * the working directory.
 */
public class BundleApplicationResourcesFinder implements ApplicationResourcesFinder {

    @Override
    public Local find() {
        final String path = PreferencesFactory.get().getProperty("application.resources.path");
        if(StringUtils.isBlank(path)) {
            return LocalFactory.get(System.getProperty("user.dir"));
        }
        return LocalFactory.get(path);
    }
}
