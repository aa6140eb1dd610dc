/*
 * Sets UNIX permissions on one file without progress output. It fails with UnsupportedException
 * when the session lacks a UnixPermission feature or the write itself fails.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Permission;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.worker.BooleanRecursiveCallback;
import ch.cyberduck.core.worker.WritePermissionWorker;

import java.util.Collections;

public class FilesystemPermissionWorker extends WritePermissionWorker {

    public FilesystemPermissionWorker(final Path file, final Permission permission) {
        // The recursive callback is constructed with false, and the file list holds only the given
        // file.
        super(Collections.singletonList(file), permission, new BooleanRecursiveCallback(false), new DisabledProgressListener());
    }

    @Override
    public Boolean run(final Session<?> session) throws BackgroundException {
        final UnixPermission feature = session.getFeature(UnixPermission.class);
        if(null == feature) {
            throw new UnsupportedException(String.format("%s feature not supported for %s", UnixPermission.class.getName(), session.getHost().getProtocol()));
        }
        // Any BackgroundException from the write is wrapped as UnsupportedException, so callers
        // see one exception type for both a missing feature and a failed change.
        try {
            return super.run(session);
        }
        catch(BackgroundException e) {
            throw new UnsupportedException(e);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemPermissionWorker{");
        sb.append('}');
        return sb.toString();
    }
}
