/*
 * A ShareProviderService whose download and upload both return at once without touching the
 * controller, filesystem or path.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.Filesystem;

public class DisabledShareProviderService implements ShareProviderService {

    @Override
    public void download(final Controller background, final Filesystem fs, final Path file) {
    }

    @Override
    public void upload(final Controller background, final Filesystem fs, final Path file) {
    }
}
