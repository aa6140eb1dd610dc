/*
 * Places virtual content from a display name service over a wrapped set of filesystem operations.
 * Paths the service claims are answered from its buffers and listings, and all other paths go to
 * the proxy or the superclass. open forwards to the proxy and then registers the host and workdir
 * with the service, and close unregisters before closing the proxy. Writes into directories served
 * by the service are refused.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Filter;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.io.Buffer;
import ch.iterate.mountainduck.io.BufferReadStrategy;
import ch.iterate.mountainduck.service.VolumeDisplaynameService;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Optional;

public class LocalizedFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {
    private final VolumeDisplaynameService displaynameService;

    /**
     * Held alongside the superclass's copy so that some methods call the wrapped operations
     * directly and skip the superclass's handling.
     */
    private final FilesystemOperations<Inode> proxy;

    /**
     * Builds the candidate child paths that find checks against the service.
     */
    private final PathFilenameComposer composer;

    public LocalizedFilesystemOperations(final FilesystemOperations<Inode> proxy,
                                         final VolumeDisplaynameService displaynameService) {
        super(proxy);
        this.proxy = proxy;
        this.composer = new SimplePathNameComposer();
        this.displaynameService = displaynameService;
    }

    @Override
    public FilesystemOperations<Inode> open(final Path workdir, final Local mountpoint) throws BackgroundException {
        proxy.open(workdir, mountpoint);
        // Registers only after the proxy opened without throwing; returning this keeps callers on
        // the decorated instance.
        this.displaynameService.set(proxy.getHost(), workdir);
        return this;
    }

    @Override
    public void close() throws BackgroundException {
        // The service is cleared before the proxy closes, so a failing proxy close still leaves it
        // unset.
        this.displaynameService.unset();
        proxy.close();
    }

    @Override
    public FileStatusService.Status getStatus(final Path file, final EnumSet<FileStatusService.Status.Flags> flags) {
        if(displaynameService.contains(file)) {
            // Served paths always report a local state and skip the wrapped status lookup.
            return new FileStatusService.Status(FileStatusService.SyncState.local);
        }
        return super.getStatus(file, flags);
    }

    @Override
    public Path find(final Path directory, final String filename, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        // Inside a served directory only a file child is tried, and a miss throws
        // NotfoundException without asking the proxy.
        if(displaynameService.contains(directory)) {
            // Contents provided by display name service
            {
                // Search for file
                final Path file = composer.compose(directory, filename, EnumSet.of(AbstractPath.Type.file));
                if(displaynameService.contains(file)) {
                    final Buffer buffer = displaynameService.asBuffer(file);
                    final PathAttributes attr = new DefaultPathAttributes();
                    // The size comes from the service's buffer, so getattr and find report the
                    // same length that read serves.
                    attr.setSize(buffer.length());
                    return file.withAttributes(attr);
                }
            }
            throw new NotfoundException(filename);
        }
        else {
            {
                // Search for directory
                final Path folder = composer.compose(directory, filename, EnumSet.of(AbstractPath.Type.directory));
                if(displaynameService.contains(folder)) {
                    return folder;
                }
            }
            return proxy.find(directory, filename, flags);
        }
    }

    @Override
    public PathAttributes getattr(final Path file, final FilesystemCallbacks.Flags flags) throws BackgroundException {
        if(displaynameService.contains(file)) {
            final Buffer buffer = displaynameService.asBuffer(file);
            final PathAttributes attr = new DefaultPathAttributes();
            attr.setSize(buffer.length());
            return attr;
        }
        return proxy.getattr(file, flags);
    }

    @Override
    public int read(final Path file, byte[] chunk, long offset, final int count) throws BackgroundException {
        if(displaynameService.contains(file)) {
            // Read from content provided by display name service
            try {
                // Reads up to count bytes starting at offset into the start of chunk; an
                // IOException is mapped to a BackgroundException.
                return new BufferReadStrategy(displaynameService.asBuffer(file))
                        .read(file, (long) count, offset).read(chunk, 0, count);
            }
            catch(IOException e) {
                throw new DefaultIOExceptionMappingService().map(e);
            }
        }
        return proxy.read(file, chunk, offset, count);
    }

    @Override
    public FilesystemListProgressListener list(final Path directory, final FilesystemListProgressListener listener, final Filter<Path> filter) throws BackgroundException {
        if(displaynameService.contains(directory)) {
            // The whole listing is delivered as one chunk after a reset, followed by cleanup with
            // no error. The filter is not applied.
            final AttributedList<Path> list = displaynameService.contents(directory);
            listener.reset().chunk(directory, list);
            listener.cleanup(directory, list, Optional.empty());
            return listener;
        }
        return super.list(directory, listener, filter);
    }

    @Override
    public Inode touch(final Path file) throws BackgroundException {
        // Only the parent is checked, so creating a file directly inside a served directory is
        // denied.
        if(displaynameService.contains(file.getParent())) {
            throw new AccessDeniedException(String.format("Denied writing to %s", file.getParent()));
        }
        return super.touch(file);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LocalizedFilesystemOperations{");
        sb.append("proxy=").append(proxy);
        sb.append('}');
        return sb.toString();
    }
}
