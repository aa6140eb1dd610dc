/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.local.features.Symlink;

/**
 * Implementation from setting factory.symlink.class
 */
public class LocalSymlinkFactory extends Factory<Symlink> {

    protected LocalSymlinkFactory() {
        super("factory.symlink.class");
    }

    public static Symlink get() {
        return new LocalSymlinkFactory().create();
    }
}
