/*
 * Sets the contract for mounting a remote working directory, served on a local socket address, at
 * a local mount point and for unmounting it. It also gives a default helper that prepares the
 * mount point directory.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.StaticPermission;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared folder mount provider interface
 */
public interface MountService {
    Logger log = LogManager.getLogger(MountService.class.getName());

    void mount(Host config, InetSocketAddress address, Path workdir, Local mountpoint, Filesystem.Options options) throws BackgroundException;

    void unmount(Local mountpoint) throws BackgroundException;

    /**
     * Both mount implementations call this first. It creates the directory, then sets its mode so
     * the owner has full access and group and others have read and execute, which is 755.
     */
    default void mkdir(final Local volume) throws AccessDeniedException {
        log.debug("Make directory for mountpoint {}", volume);
        volume.mkdir();
        final Permission mask = new StaticPermission(Permission.Action.all, Permission.Action.read_execute, Permission.Action.read_execute);
        log.debug("Change permissions on directory {} to {}", volume, mask);
        volume.attributes().setPermission(mask);
    }
}
