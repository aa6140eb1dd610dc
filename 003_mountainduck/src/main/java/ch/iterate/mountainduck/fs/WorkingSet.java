/*
 * Records changes to items under a container identifier and lists the identifiers recorded for a
 * container. The convenience overloads wrap a single identifier in a singleton set. The shortest
 * overload adds the recursive flag by default.
 */
package ch.iterate.mountainduck.fs;

import ch.iterate.mountainduck.service.ReloadService;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public interface WorkingSet {
    default void write(String containerItemIdentifier, String itemIdentifier, ReloadService.Change change) {
        write(containerItemIdentifier, itemIdentifier, change, EnumSet.of(WorkingSet.Flags.recursive));
    }

    default void write(String containerItemIdentifier, String itemIdentifier, ReloadService.Change change, EnumSet<Flags> flags) {
        write(containerItemIdentifier, Collections.singleton(itemIdentifier), change, flags);
    }

    void write(String containerItemIdentifier, Set<String> itemIdentifiers, ReloadService.Change change, EnumSet<Flags> flags);

    Set<String> list(String containerItemIdentifier);

    enum Flags {
        recursive,
    }
}
