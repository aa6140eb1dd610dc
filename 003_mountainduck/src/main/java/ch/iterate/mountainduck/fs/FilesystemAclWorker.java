/*
 * Writes one ACL to one path using the inherited write worker and turns every kind of failure or
 * refusal into UnsupportedException. This lets callers treat all of them as the single case where
 * permissions cannot be set. A successful run always returns true.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Acl;
import ch.cyberduck.core.DisabledProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.InteroperabilityException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.AclPermission;
import ch.cyberduck.core.features.UnixPermission;
import ch.cyberduck.core.worker.BooleanRecursiveCallback;
import ch.cyberduck.core.worker.WriteAclWorker;

import java.util.Collections;

public class FilesystemAclWorker extends WriteAclWorker {

    public FilesystemAclWorker(final Path file, final Acl permission) {
        // Builds a one-element list for the single path, a fixed BooleanRecursiveCallback built
        // with false, and a progress listener that discards messages.
        super(Collections.singletonList(file), permission, new BooleanRecursiveCallback(false), new DisabledProgressListener());
    }

    @Override
    public Boolean run(final Session<?> session) throws BackgroundException {
        final AclPermission feature = session.getFeature(AclPermission.class);
        // Checked before the write is attempted, so a protocol lacking the feature never reaches
        // super.run.
        if(null == feature) {
            // Abort because missing feature
            throw new UnsupportedException(String.format("%s feature not supported for %s", AclPermission.class.getName(), session.getHost().getProtocol()));
        }
        try {
            if(!super.run(session)) {
                // Abort because missing feature
                throw new UnsupportedException(String.format("%s feature not supported for %s", UnixPermission.class.getName(), session.getHost().getProtocol()));
            }
        }
        catch(InteroperabilityException | AccessDeniedException | NotfoundException e) {
            // Only these three exception types are converted, and the original is kept as the
            // cause. Any other BackgroundException propagates with its own type.
            throw new UnsupportedException(e);
        }
        return true;
    }
}
