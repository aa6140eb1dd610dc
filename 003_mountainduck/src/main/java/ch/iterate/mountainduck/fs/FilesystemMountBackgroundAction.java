/*
 * Mounts a filesystem as a background action and chooses between connecting and falling back to
 * the local cache, based on connect mode and reachability. In online mode, the host is tested and
 * then connected. In other modes, a connection is tried only when the host is reachable, and
 * refused, timed-out or unresolved connections are ignored. After that, the action connects anyway
 * when no cache directory is configured, or calls the single-argument run with null.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.DisabledListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.diagnostics.Reachability;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionRefusedException;
import ch.cyberduck.core.exception.ConnectionTimeoutException;
import ch.cyberduck.core.exception.ResolveFailedException;
import ch.cyberduck.core.local.RevealService;
import ch.iterate.mountainduck.service.DisabledRevealService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mount filesystem
 */
public class FilesystemMountBackgroundAction extends FilesystemBackgroundAction<Path> {
    private static final Logger log = LogManager.getLogger(FilesystemMountBackgroundAction.class.getName());

    private final Filesystem fs;

    public FilesystemMountBackgroundAction(final Controller controller,
                                           final Filesystem fs) {
        this(controller, fs, new DisabledRevealService());
    }

    public FilesystemMountBackgroundAction(final Controller controller,
                                           final Filesystem fs,
                                           final RevealService reveal) {
        this(controller, fs, reveal, FilesystemMountRegistry.get());
    }

    public FilesystemMountBackgroundAction(final Controller controller,
                                           final Filesystem fs,
                                           final RevealService reveal,
                                           final FilesystemMountRegistry registry) {
        // Read-only mode is used only when the host's readonly flag is Boolean.TRUE; null or false
        // mounts read-write.
        this(controller, fs, new FilesystemMountWorker(fs, reveal, registry, new DisabledListProgressListener())
            .withOptions(Boolean.TRUE.equals(fs.getHost().getReadonly()) ?
                Filesystem.Options.readonly : Filesystem.Options.readwrite));
    }

    public FilesystemMountBackgroundAction(final Controller controller,
                                           final Filesystem fs, final FilesystemMountWorker worker) {
        super(controller, fs, fs.getPool(), worker);
        // Only this class's field is wrapped in LoggingFilesystem; the superclass receives the
        // unwrapped filesystem.
        this.fs = new LoggingFilesystem(fs);
    }

    @Override
    public Path run() throws BackgroundException {
        log.info("Mount {} with connect mode {}", fs, fs.getMode());
        final Reachability reachability = fs.getReachabilityService();
        switch(fs.getMode()) {
            case online:
                // Any exception thrown by the reachability test propagates before a connection is
                // attempted.
                reachability.test(fs.getHost());
                return super.run();
            default:
                if(reachability.isReachable(fs.getHost())) {
                    // Try immediate connection
                    log.debug("Attempt to open connection for {} with reachability check success", fs);
                    try {
                        return super.run();
                    }
                    catch(ConnectionRefusedException | ConnectionTimeoutException | ResolveFailedException e) {
                        log.warn("Ignore connect failure {}", e.toString());
                    }
                }
                if(fs.getLocalCache().getDirectory() == null) {
                    // No local cache configured
                    log.debug("Attempt to open connection for {} with missing cache", fs);
                    // Example: the host is reachable, the first connection times out, and no cache
                    // directory is set. The connection is attempted a second time here, and that
                    // failure propagates.
                    return super.run();
                }
                // Fallback to cached files
                log.debug("Skip opening connection for {} with cache found", fs);
                return super.run(null);
        }
    }
}
