/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.library;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads native libraries from the library path
 */
public final class Native {
    private static final Logger log = LogManager.getLogger(Native.class.getName());

    private Native() {
    }

    /**
     * @return False if the library is not available
     */
    public static boolean load(final String library) {
        try {
            System.loadLibrary(library);
            return true;
        }
        catch(UnsatisfiedLinkError | SecurityException e) {
            log.warn("Failure loading library {}. {}", library, e.getMessage());
            return false;
        }
    }
}
