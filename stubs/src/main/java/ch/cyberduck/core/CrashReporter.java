/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.preferences.LogDirectoryFinderFactory;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Looks for crash reports of the previous run. On this machine a crash report is a file named *.crash in the log
 * folder; found reports are logged with the address they would be sent to.
 */
public abstract class CrashReporter {
    private static final Logger log = LogManager.getLogger(CrashReporter.class.getName());

    public static CrashReporter create() {
        return new CrashReporter() {
        };
    }

    /**
     * @param url Where crash reports are sent
     */
    public void checkForCrash(final String url) {
        final Local folder = LogDirectoryFinderFactory.get().find();
        if(!folder.isDirectory()) {
            return;
        }
        try {
            for(Local file : folder.list()) {
                if(Objects.equals("crash", file.getExtension())) {
                    log.warn("Found crash report {} to send to {}", file, url);
                }
            }
        }
        catch(ch.cyberduck.core.exception.AccessDeniedException e) {
            log.warn("Failure {} looking for crash reports", e.getMessage());
        }
    }
}
