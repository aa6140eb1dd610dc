/*
 * Implements MountService without attaching anything: mount only logs the listen address at warn
 * level, and unmount does nothing.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisabledMountService implements MountService {
    private static final Logger log = LogManager.getLogger(DisabledMountService.class.getName());

    @Override
    public void mount(final Host bookmark, final InetSocketAddress address, final Path workdir, final Local volume, final Filesystem.Options options) throws BackgroundException {
        // The bookmark, workdir, volume and options are ignored; only the address is reported.
        log.warn(String.format("Listening on %s", address));
    }

    /**
     * Empty body, so it never throws the declared BackgroundException.
     */
    @Override
    public void unmount(final Local volume) throws BackgroundException {
    }
}
