/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.preferences;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.AccessDeniedException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Where the support folders are on this machine. The setting application.support.path names the one folder that every
 * support folder finder returns (so a run uses its own folder); without it the usual per-user locations below the home
 * folder are used.
 */
final class SupportDirectories {
    private static final Logger log = LogManager.getLogger(SupportDirectories.class.getName());

    static final String SETTING = "application.support.path";

    private SupportDirectories() {
    }

    /**
     * @return Configured support folder or null
     */
    static Local configured() {
        final String path = PreferencesFactory.get().getProperty(SETTING);
        if(StringUtils.isBlank(path)) {
            return null;
        }
        return LocalFactory.get(path);
    }

    /**
     * @return Application name used for default folder names
     */
    static String name() {
        final String name = PreferencesFactory.get().getProperty("application.name");
        return StringUtils.isBlank(name) ? "Application" : name;
    }

    /**
     * Create the folder if missing
     */
    static Local mkdir(final Local folder) {
        if(!folder.exists()) {
            try {
                folder.mkdir();
            }
            catch(AccessDeniedException e) {
                log.warn("Failure {} creating folder {}", e, folder);
            }
        }
        return folder;
    }
}
