/*
 * Contract for reloading a selected path and its local file, optionally with each changed path's
 * change kind; the two-argument form passes an empty map.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

import java.util.Collections;
import java.util.Map;

public interface ReloadService {
    default void reload(final Path selected, final Local local) {
        this.reload(selected, local, Collections.emptyMap());
    }

    void reload(Path selected, Local local, Map<Path, Change> changes);

    enum Change {
        added,
        changed,
        deleted,
        renamed,
        badge
    }
}
