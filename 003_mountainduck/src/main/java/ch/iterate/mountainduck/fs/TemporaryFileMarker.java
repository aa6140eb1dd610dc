/*
 * Keeps the set of files flagged as temporary; files are compared through cache references built
 * with the case sensitivity given at construction.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Protocol;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemporaryFileMarker {
    private static final Logger log = LogManager.getLogger(TemporaryFileMarker.class.getName());

    /**
     * Lookups create a new reference each time, so membership depends on the reference's equality
     * under the given case setting, not on Path identity.
     */
    private final Set<FilesystemCacheReference> markers = new HashSet<FilesystemCacheReference>(1);

    private final Protocol.Case sensitivity;

    public TemporaryFileMarker(final Protocol.Case sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * Returns the file unchanged so the call can be used inline, for example when returning a
     * freshly created path.
     */
    public Path set(final Path file) {
        log.debug("Set temporary flag on file {}", file);
        markers.add(new FilesystemCacheReference(file, sensitivity));
        return file;
    }

    public boolean contains(final Path file) {
        return markers.contains(new FilesystemCacheReference(file, sensitivity));
    }

    public Path remove(final Path file) {
        // The contains check only decides whether to log; removing an absent entry would change
        // nothing.
        if(this.contains(file)) {
            log.debug("Remove temporary flag on file {}", file);
            markers.remove(new FilesystemCacheReference(file, sensitivity));
        }
        return file;
    }
}
