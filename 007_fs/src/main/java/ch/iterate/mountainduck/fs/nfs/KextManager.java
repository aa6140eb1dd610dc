/*
 * Contract for loading a kernel extension by its bundle identifier, failing with
 * BackgroundException.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.exception.BackgroundException;

public interface KextManager {

    void load(String extension) throws BackgroundException;
}
