/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Factory;

/**
 * Implementation from setting factory.temporaryfiles.class. One instance, so that shutdown removes every file handed
 * out.
 */
public class TemporaryFileServiceFactory extends Factory<TemporaryFileService> {

    private static TemporaryFileService service;

    protected TemporaryFileServiceFactory() {
        super("factory.temporaryfiles.class");
    }

    public static synchronized TemporaryFileService get() {
        if(null == service) {
            service = new TemporaryFileServiceFactory().create();
        }
        return service;
    }
}
