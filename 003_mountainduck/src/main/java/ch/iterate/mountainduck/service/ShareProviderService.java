/*
 * Contract for downloading or uploading a selected path of a filesystem.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.Filesystem;

public interface ShareProviderService {
    void download(Filesystem fs, Path selected);

    void upload(Filesystem fs, Path selected);
}
