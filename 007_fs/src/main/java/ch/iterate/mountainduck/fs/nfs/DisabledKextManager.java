/*
 * KextManager whose load does nothing: no extension is loaded and no error is raised.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.exception.BackgroundException;

public class DisabledKextManager implements KextManager {

    @Override
    public void load(final String bundleId) throws BackgroundException {
    }
}
