/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.updater;

import java.util.Map;

/**
 * Parameters sent with an update check
 */
public interface UpdateCheckerArguments {
    Map<String, String> build();
}
