/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.urlhandler;

import ch.cyberduck.core.local.Application;

import java.util.List;

/**
 * Which application opens URLs of a scheme
 */
public interface SchemeHandler {
    void setDefaultHandler(Application application, List<String> schemes);
}
