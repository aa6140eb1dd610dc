/*
 * Volume icon service that ignores set and unset, reports that it contains no path, and returns a
 * new NullBuffer for any file.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.fs.buffer.NullBuffer;

public class DisabledVolumeIconService implements VolumeIconService {
    @Override
    public void set(final Host bookmark, final Path workdir) {
    }

    @Override
    public void unset() {
    }

    @Override
    public boolean contains(final Path file) {
        return false;
    }

    @Override
    public MarkerBuffer asBuffer(final Path file) {
        return new NullBuffer();
    }
}
