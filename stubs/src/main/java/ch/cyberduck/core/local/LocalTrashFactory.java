/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Factory;
import ch.cyberduck.core.local.features.Trash;

/**
 * Implementation from setting factory.trash.class
 */
public class LocalTrashFactory extends Factory<Trash> {

    protected LocalTrashFactory() {
        super("factory.trash.class");
    }

    public static Trash get() {
        return new LocalTrashFactory().create();
    }
}
