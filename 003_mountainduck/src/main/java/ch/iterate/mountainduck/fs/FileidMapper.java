package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.NotfoundException;

/**
 * Store mapping of Path to unique id that is predictable between accesses
 */
public interface FileidMapper<Id> {

    /**
     * Maps paths to ids that stay stable across lookups; contains reports whether a mapping exists
     * without creating one.
     */
    boolean contains(Path file);

    /**
     * @param file Path
     * @return Id for Path
     */
    Id updateOrCreate(Path file);

    /**
     * @param file Path
     * @return Id for Path
     */
    Id getOrCreate(Path file);

    /**
     * @param file Path
     * @return Id for Path
     * @throws NotfoundException No such Path
     */
    Id get(Path file) throws NotfoundException;

    /**
     * @param id ID of Path
     * @return Path of ID
     * @throws NotfoundException No such Path ID
     */
    Path reverse(Id id) throws NotfoundException;

    /**
     * @param file   Entry to change
     * @param target Rename to target name
     * @return Id of target path
     * @throws NotfoundException Missing mapping
     */
    Id swap(Path file, Path target) throws NotfoundException;

    void clear();

    Id remove(Path file);

    int size();

    /**
     * Produces an identifier string for the path without registering a mapping.
     */
    String generateIdentifier(Path file);
}
