/*
 * Mounts the local NFS server through a native volume library call, not an external command. It
 * creates the mount point, gets the root file handle for the working directory from the inode
 * mapper, and may load the NFS kernel extension first. It then passes the mount point, flags,
 * display name, loopback address, port and attribute cache timeout to mount_nfs. Unmount builds
 * the same options structure from just the mount point. A nonzero native result in either
 * direction becomes a MountAccessDeniedException.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.BookmarkNameProvider;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.iterate.mountainduck.fs.nfs.KextManager;
import ch.iterate.mountainduck.fs.nfs.KextManagerFactory;
import ch.iterate.mountainduck.fs.nfs.MountAccessDeniedException;
import ch.iterate.mountainduck.fs.nfs.VolumeLibrary;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dcache.nfs.vfs.Inode;

public class SystemLibraryMountService implements MountService {
    private static final Logger log = LogManager.getLogger(SystemLibraryMountService.class.getName());

    /**
     * The native library handle shared by mount and unmount.
     */
    private final VolumeLibrary fs = VolumeLibrary.get();

    private final FileidMapper<Inode> fileid;

    public SystemLibraryMountService(final FileidMapper<Inode> fileid) {
        this.fileid = fileid;
    }

    @Override
    public void mount(final Host bookmark, final InetSocketAddress address, final Path workdir, final Local mountpoint, final Filesystem.Options options) throws BackgroundException {
        this.mkdir(mountpoint);
        // The workdir becomes the export root. With a new InodeMapper, if it is the first path
        // mapped, it receives id 1. getOrCreate returns the existing id when the path is already
        // mapped.
        final Inode rootfh = fileid.getOrCreate(workdir);
        log.debug("Use root file handle {}", rootfh);
        // Loading the kernel extension is optional. A failure to load it is only logged, and the
        // mount is attempted anyway.
        if(HostPreferencesFactory.get(bookmark).getBoolean("fs.nfs.mount.loadkext")) {
            final KextManager kext = KextManagerFactory.get();
            log.debug("Attempt to load NFS kext using {}", kext);
            try {
                kext.load("com.apple.filesystems.nfs");
            }
            catch(MountAccessDeniedException e) {
                log.error("Ignore failure {} loading kext", e.toString());
            }
        }
        final VolumeLibrary.nfsfilesystem struct = new VolumeLibrary.nfsfilesystem();
        // The options carry the mount point path, the read-only flag and the nobrowse preference.
        struct.options = new VolumeLibrary.nfsoptions(mountpoint.getAbsolute(),
                options == Filesystem.Options.readonly,
                HostPreferencesFactory.get(bookmark).getBoolean("fs.nfs.mount.nobrowse"));
        // The volume name has the form "bookmark name (hostname)". The server is reached on the
        // loopback address at the given port, and the root handle bytes are passed with their
        // length.
        final int error = fs.mount_nfs(struct,
                String.format("%s (%s)", BookmarkNameProvider.toString(bookmark), BookmarkNameProvider.toHostname(bookmark, false)),
                InetAddress.getLoopbackAddress().getHostAddress(), rootfh.toNfsHandle(), rootfh.toNfsHandle().length, 4, address.getPort(),
                HostPreferencesFactory.get(bookmark).getInteger("fs.nfs.actimeo.seconds"));
        // Any nonzero native result is logged, then thrown with its code.
        if(error != 0) {
            log.warn("Mount returned error code {}", error);
            final MountAccessDeniedException failure = new MountAccessDeniedException(error);
            log.error("Mount failure {} for {}", failure, bookmark);
            throw failure;
        }
    }

    @Override
    public void unmount(final Local mountpoint) throws BackgroundException {
        log.info("Unmount filesystem {}", fs);
        final VolumeLibrary.nfsfilesystem struct = new VolumeLibrary.nfsfilesystem();
        // Only the mount point path matters here, so both flags are false.
        struct.options = new VolumeLibrary.nfsoptions(mountpoint.getAbsolute(),
                false, false);
        final int error = fs.unmount_nfs(struct);
        if(error != 0) {
            // Unlike a mount failure, this is thrown without being logged.
            throw new MountAccessDeniedException(error);
        }
    }
}
