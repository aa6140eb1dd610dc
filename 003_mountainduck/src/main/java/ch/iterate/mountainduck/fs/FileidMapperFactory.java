/*
 * Creates FileidMapper instances through the Factory base class, keyed by the
 * factory.fileidmapper.class name; each get call builds a new instance.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Factory;

public class FileidMapperFactory extends Factory<FileidMapper> {

    public FileidMapperFactory() {
        super("factory.fileidmapper.class");
    }

    @SuppressWarnings("unchecked")
    public static <Inode> FileidMapper<Inode> get() {
        return new FileidMapperFactory().create();
    }
}
