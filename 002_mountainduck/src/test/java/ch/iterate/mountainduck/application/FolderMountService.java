package ch.iterate.mountainduck.application;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.StaticPermission;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.MountService;

import java.net.InetSocketAddress;

/**
 * The host's part of mounting a volume in tests: the mount point folder is made as the system's mount service does
 * before the kernel NFS client attaches to the server, read only for a read-only mount; no client attaches, so the
 * folder stays a plain folder. The volume's own unmount removes the folder again.
 */
public class FolderMountService implements MountService {

    @Override
    public void mount(final Host bookmark, final InetSocketAddress address, final Path workdir, final Local mountpoint, final Filesystem.Options options) throws BackgroundException {
        this.mkdir(mountpoint);
        // Only a read-only mount changes permissions: read and execute for owner, group and
        // others.
        if(options == Filesystem.Options.readonly) {
            mountpoint.attributes().setPermission(new StaticPermission(Permission.Action.read_execute, Permission.Action.read_execute, Permission.Action.read_execute));
        }
    }

    /**
     * Nothing to detach here, since no client attached. The folder itself is removed by the
     * volume's unmount.
     */
    @Override
    public void unmount(final Local mountpoint) {
        //
    }
}
