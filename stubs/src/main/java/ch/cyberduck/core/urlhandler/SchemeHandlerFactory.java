/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.urlhandler;

import ch.cyberduck.core.local.Application;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * URL scheme handlers of the system. Headless on this machine: the handler per scheme is kept in memory.
 */
public final class SchemeHandlerFactory {
    private static final Logger log = LogManager.getLogger(SchemeHandlerFactory.class.getName());

    private static final Map<String, Application> handlers = new ConcurrentHashMap<>();

    private static final SchemeHandler handler = new SchemeHandler() {
        @Override
        public void setDefaultHandler(final Application application, final List<String> schemes) {
            for(String scheme : schemes) {
                log.info("Register {} for scheme {}", application, scheme);
                // Only kept in this map, which nothing reads; the core library sets the default
                // handler in the operating system.
                handlers.put(scheme, application);
            }
        }
    };

    private SchemeHandlerFactory() {
    }

    public static SchemeHandler get() {
        return handler;
    }
}
