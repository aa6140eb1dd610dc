/*
 * Adjusts each server directory listing before it reaches the wrapped listener. Symlinks take
 * their target's type and attributes unless symlinks are enabled and the target lies under the
 * working directory. Entries with an open writer are replaced by the writer's path. After a
 * successful listing, open-writer paths and marked buffered files missing from the server's list
 * are added. All path comparisons use the protocol's case sensitivity.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.DefaultPathAttributes;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.preferences.HostPreferencesFactory;

import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class InternalListProgressListener extends FilesystemIndexedListProgressListener {
    private static final Logger log = LogManager.getLogger(InternalListProgressListener.class.getName());

    private final FilesystemBuffers buffers;
    private final TemporaryFileMarker marker;
    private final FilesystemWriters writers;
    private final FilesystemListProgressListener proxy;
    /**
     * Read once from the host preferences at construction; a later preference change does not
     * affect this listener.
     */
    private final boolean symlinks;
    private final FilesystemOperations<?> fs;
    private final Protocol.Case sensitivity;

    public InternalListProgressListener(final FilesystemOperations<?> fs,
                                        final FilesystemBuffers buffers,
                                        final TemporaryFileMarker marker,
                                        final FilesystemWriters writers,
                                        final FilesystemListProgressListener proxy) {
        super(proxy);
        this.fs = fs;
        this.sensitivity = fs.getHost().getProtocol().getCaseSensitivity();
        this.buffers = buffers;
        this.marker = marker;
        this.writers = writers;
        this.proxy = proxy;
        symlinks = HostPreferencesFactory.get(fs.getHost()).getBoolean("fs.symlink.enable");
    }

    public void visit(final AttributedList<Path> list, int index, Path f) {
        // With fs.symlink.enable false, every symlink is shown as its target. With it true, only
        // links whose target lies outside the working directory are.
        if(f.isSymbolicLink() && (!symlinks || !new FilesystemCacheReference(f.getSymlinkTarget(), sensitivity).isChild(fs.getWorkdir()))) {
            // Use type and attributes of symbolic link target
            log.debug("Set target attributes {} of {} for symlink {}", f.getSymlinkTarget().attributes(), f.getSymlinkTarget(), f);
            f.setType(f.getSymlinkTarget().getType());
            // A new DefaultPathAttributes is built from the target's attributes, so the link gets
            // its own attributes object.
            f.setAttributes(new DefaultPathAttributes(f.getSymlinkTarget().attributes()));
        }
        for(FilesystemCacheReference internal : writers.keySet()) {
            if(internal.test(f)) {
                // Replace with entry of open writer
                log.debug("Remove entry {} with attributes {} from server directory listing and replace with {}", f, f.attributes(), internal);
                // Replaces the entry in place at the same index, so the listing shows the path
                // held by the writer instead of the server's entry.
                list.set(index, internal.getFile());
            }
        }
    }

    @Override
    public void cleanup(final Path directory, final AttributedList<Path> list, final Optional<BackgroundException> e) {
        // Additions happen only when the listing finished without an exception; superclass cleanup
        // runs either way.
        if(!e.isPresent()) {
            // Add open references missing in listing from server
            for(FilesystemCacheReference reference : writers.keySet()) {
                // Only writers whose parent matches the listed directory are added; duplicates are
                // skipped with contains.
                if(new FilesystemCacheReference(directory, sensitivity).test(reference.getFile().getParent())) {
                    if(!list.contains(reference.getFile())) {
                        log.debug("Add missing open reference {} to directory listing from server", reference);
                        list.add(reference.getFile());
                    }
                }
                try {
                    // chunk runs once per writer reference, even when nothing was added.
                    // Cancellation is ignored, so the remaining references are still processed.
                    proxy.chunk(directory, list);
                }
                catch(ConnectionCanceledException canceled) {
                    // Ignore
                }
            }
            // Add marked files from buffer missing in listing from server
            final Set<FilesystemCacheReference> buffered = buffers.find(new FilesystemCacheReference(directory, sensitivity));
            for(FilesystemCacheReference reference : buffered) {
                if(new FilesystemCacheReference(directory, sensitivity).test(reference.getFile().getParent())) {
                    // Only buffers marked temporary are shown, such as files created locally by
                    // FilesystemTouchWorker instead of on the server.
                    if(marker.contains(reference.getFile())) {
                        if(!list.contains(reference.getFile())) {
                            log.debug("Add missing buffered file {} to directory listing from server", reference);
                            list.add(reference.getFile());
                            try {
                                proxy.chunk(directory, list);
                            }
                            catch(ConnectionCanceledException canceled) {
                                // Ignore
                            }
                        }
                    }
                }
            }
        }
        // Runs for successful and failed listings alike.
        super.cleanup(directory, list, e);
    }
}
