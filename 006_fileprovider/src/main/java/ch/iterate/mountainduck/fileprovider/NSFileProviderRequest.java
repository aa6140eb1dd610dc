package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSURL;

/**
 * Context about the current request.
 * Should be used to provide context-specific behavior.
 */
public abstract class NSFileProviderRequest extends NSObject {

    /**
     * True when the system itself issued the request rather than a user process.
     */
    public abstract boolean isSystemRequest();

    /**
     * Check if the request came from the file viewer.
     */
    public abstract boolean isFileViewerRequest();

    /**
     * URL of the executable that made the request.
     */
    public abstract NSURL requestingExecutable();
}
