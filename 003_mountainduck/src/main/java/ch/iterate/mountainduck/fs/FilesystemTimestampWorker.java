package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.worker.WriteTimestampWorker;

/**
 * Writes the creation and modification dates of a file and presents the lock that the filesystem
 * holds on it with the update.
 */
public class FilesystemTimestampWorker extends WriteTimestampWorker {

    private final FilesystemOperations<?> fs;

    /**
     * @param created  Creation date in milliseconds or null to leave it unchanged
     * @param modified Modification date in milliseconds or null to leave it unchanged
     */
    public FilesystemTimestampWorker(final FilesystemOperations<?> fs, final Path file, final Long created, final Long modified) {
        super(file, created, modified);
        this.fs = fs;
    }

    @Override
    public Boolean run(final Session<?> session) throws BackgroundException {
        // The feature is looked up on every run, so a session without it fails here and not
        // partway through the update.
        final Timestamp feature = session.getFeature(Timestamp.class);
        // Missing timestamp support is reported before any work is attempted.
        if(null == feature) {
            throw new UnsupportedException(String.format("%s feature not supported for %s", Timestamp.class.getName(), session.getHost().getProtocol()));
        }
        // Once the feature is present, the update itself is left to the inherited worker.
        return super.run(session);
    }

    /**
     * A lock held on the file through the filesystem is passed along with the update.
     */
    @Override
    protected String getLockId(final Path file) {
        return fs.getLock(file);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemTimestampWorker{");
        sb.append("fs=").append(fs);
        sb.append('}');
        return sb.toString();
    }
}
