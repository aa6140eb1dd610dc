/*
 * Wraps another filesystem operations instance and serves a volume icon file from the icon service
 * instead of the remote. open() opens the wrapped instance first and then registers the icon for
 * its host and working directory. close() unregisters the icon before it closes the wrapped
 * instance. Lookups, attributes, reads and status for any path the icon service contains are
 * answered from the service's in-memory buffer. Every other path goes to the wrapped instance.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.io.Buffer;
import ch.iterate.mountainduck.io.BufferReadStrategy;
import ch.iterate.mountainduck.service.VolumeIconService;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Add volume icon when mounting and remove when closing
 */
public class VolumeIconServiceFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {
    private final PathFilenameComposer composer;
    private final VolumeIconService iconService;

    /**
     * This second reference to the wrapped instance lets the overridden methods call it directly.
     */
    private final FilesystemOperations<Inode> proxy;

    public VolumeIconServiceFilesystemOperations(final FilesystemOperations<Inode> proxy, final VolumeIconService iconService) {
        super(proxy);
        this.proxy = proxy;
        this.composer = new SimplePathNameComposer();
        this.iconService = iconService;
    }

    @Override
    public FilesystemOperations<Inode> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        proxy.open(workdir, mountpoint);
        // This runs only after the wrapped instance is open, and it passes that instance's host
        // together with the mounted working directory.
        this.iconService.set(proxy.getHost(), workdir);
        return this;
    }

    @Override
    public void close() throws BackgroundException {
        this.iconService.unset();
        proxy.close();
    }

    @Override
    public FileStatusService.Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        if(iconService.contains(file)) {
            // The icon exists only locally, so it is reported as locally synced whatever flags are
            // passed.
            return new FileStatusService.Status(FileStatusService.SyncState.local);
        }
        else {
            return super.getStatus(file, flags);
        }
    }

    @Override
    public Path find(final Path directory, final String filename, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        // The name is composed as a file-typed path, so it can be checked against the icon service
        // before any remote lookup.
        final Path file = composer.compose(directory, filename, EnumSet.of(AbstractPath.Type.file));
        if(iconService.contains(file)) {
            final Buffer buffer = iconService.asBuffer(file);
            final PathAttributes attr = new DefaultPathAttributes();
            // Only the size is set, from the icon buffer's length, so a 2048-byte icon reports
            // size 2048. All other attributes keep their defaults.
            attr.setSize(buffer.length());
            return file.withAttributes(attr);
        }
        else {
            return proxy.find(directory, filename, flags);
        }
    }

    @Override
    public PathAttributes getattr(final Path file, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        if(iconService.contains(file)) {
            final Buffer buffer = iconService.asBuffer(file);
            final PathAttributes attr = new DefaultPathAttributes();
            attr.setSize(buffer.length());
            return attr;
        }
        else {
            return proxy.getattr(file, flags);
        }
    }

    @Override
    public int read(final Path file, final byte[] chunk, final long offset, final int count) throws BackgroundException {
        if(iconService.contains(file)) {
            try {
                // A new read strategy over the icon buffer starts at the given offset and copies
                // up to count bytes into chunk from index 0. An I/O failure is mapped to a
                // BackgroundException.
                return new BufferReadStrategy(iconService.asBuffer(file)).read(file, (long) count, offset)
                        .read(chunk, 0, count);
            }
            catch(IOException e) {
                throw new DefaultIOExceptionMappingService().map(e);
            }
        }
        else {
            return proxy.read(file, chunk, offset, count);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VolumeIconServiceFilesystemOperations{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
