/*
 * Contract for creating a vault at a selected path, reporting the created file through a callback.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.Filesystem;

public interface VaultService {
    void create(Filesystem filesystem, Path selected, Callback callback);

    interface Callback {
        void done(Path file);
    }
}
