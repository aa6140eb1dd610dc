/*
 * Mounts the local NFS server on the loopback address by running an external mount command,
 * building its option string from the bookmark's host preferences. The mount point directory is
 * created first, and its permissions are set, through the shared mkdir helper. A nonzero exit code
 * becomes a MountAccessDeniedException. Unmounting is not done through the command; it is passed
 * to a SystemLibraryMountService built from the same inode mapper.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;
import ch.cyberduck.core.preferences.PreferencesReader;
import ch.iterate.mountainduck.fs.nfs.MountAccessDeniedException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dcache.nfs.vfs.Inode;

public class ExecMountService implements MountService {
    private static final Logger log = LogManager.getLogger(ExecMountService.class.getName());

    /**
     * Used only by unmount; mount never calls it.
     */
    private final MountService unmount;

    public ExecMountService(final FileidMapper<Inode> fileid) {
        this.unmount = new SystemLibraryMountService(fileid);
    }

    @Override
    public void mount(final Host bookmark, final InetSocketAddress address, final Path workdir, final Local volume, final Filesystem.Options options) throws BackgroundException {
        this.mkdir(volume);
        try {
            final PreferencesReader preferences = HostPreferencesFactory.get(bookmark);
            // The base option list comes from the preference, and every later option begins with a
            // comma. For a base of "nolocks", port 2049 and read-only, the result is
            // "nolocks,port=2049,rdonly".
            final StringBuilder arguments = new StringBuilder(preferences.getProperty("fs.nfs.mount.options"));
            arguments.append(String.format(",port=%d", address.getPort()));
            if(options == Filesystem.Options.readonly) {
                arguments.append(",rdonly");
            }
            // The check reads fs.read.buffer, but the value appended is fs.nfs.read.buffer; the
            // same holds for the write sizes below.
            if(preferences.getInteger("fs.read.buffer") > 0) {
                arguments.append(String.format(",rsize=%d", preferences.getInteger("fs.nfs.read.buffer")));
            }
            if(preferences.getInteger("fs.write.buffer") > 0) {
                arguments.append(String.format(",wsize=%d", preferences.getInteger("fs.nfs.write.buffer")));
            }
            log.info("Attempt mount with options {}", arguments);
            final int error = new ProcessBuilder(
                    preferences.getProperty("fs.nfs.mount.exec"),
                    "-o", arguments.toString(), String.format("%s:/", InetAddress.getLoopbackAddress().getHostAddress()), volume.getAbsolute()).start().waitFor();
            if(0 != error) {
                log.warn("Mount returned error code {}", error);
                final MountAccessDeniedException failure = new MountAccessDeniedException(error);
                log.error("Mount failure {} for {}", failure, bookmark);
                throw failure;
            }
        }
        catch(IOException e) {
            // A failure to start the process is turned into a BackgroundException.
            throw new DefaultIOExceptionMappingService().map(e);
        }
        catch(InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new BackgroundException(e);
        }
    }

    @Override
    public void unmount(final Local volume) throws BackgroundException {
        unmount.unmount(volume);
    }
}
