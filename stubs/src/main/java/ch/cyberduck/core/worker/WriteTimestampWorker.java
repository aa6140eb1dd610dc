/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.transfer.TransferStatus;

import java.text.MessageFormat;

/**
 * Sets creation and modification date of a file
 */
public class WriteTimestampWorker extends Worker<Boolean> {
    private final Path file;
    private final Long created;
    private final Long modified;

    /**
     * @param created  Milliseconds or null to keep
     * @param modified Milliseconds or null to keep
     */
    public WriteTimestampWorker(final Path file, final Long created, final Long modified) {
        this.file = file;
        this.created = created;
        this.modified = modified;
    }

    /**
     * @return False when the server has no timestamps to set
     */
    @Override
    public Boolean run(final Session<?> session) throws BackgroundException {
        final Timestamp feature = session.getFeature(Timestamp.class);
        if(null == feature) {
            return false;
        }
        feature.setTimestamp(file, new TransferStatus()
                .setCreated(created)
                .setModified(modified)
                .setLockId(this.getLockId(file)));
        if(null != created) {
            file.attributes().setCreationDate(created);
        }
        if(null != modified) {
            file.attributes().setModificationDate(modified);
        }
        return true;
    }

    /**
     * @return Lock to send with the request or null
     */
    protected String getLockId(final Path file) {
        return null;
    }

    @Override
    public Boolean initialize() {
        return false;
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Changing timestamp of {0} to {1}", "Status"),
                file.getName(), String.valueOf(modified));
    }
}
