/*
 * Opens the given files of a filesystem and reports the paths to reload through a callback.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.Filesystem;

import java.util.List;

public interface InfoService {
    void open(Filesystem filesystem, List<Path> files, Reload callback);

    interface Reload {
        void reload(List<Path> file);
    }
}
