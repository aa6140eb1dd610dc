/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Timestamp;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;

/**
 * Sets modification and creation date of a file on the local disk
 */
public class LocalTimestampFeature implements Timestamp {

    private final LocalSession session;

    public LocalTimestampFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public void setTimestamp(final Path file, final TransferStatus status) throws BackgroundException {
        try {
            setTimes(Paths.get(file.getAbsolute()), status.getCreated(), status.getModified());
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    /**
     * @param created  Milliseconds or null to keep
     * @param modified Milliseconds or null to keep
     */
    static void setTimes(final java.nio.file.Path path, final Long created, final Long modified) throws IOException {
        if(null == created && null == modified) {
            return;
        }
        Files.getFileAttributeView(path, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setTimes(
                null == modified ? null : FileTime.fromMillis(modified), null,
                null == created ? null : FileTime.fromMillis(created));
    }
}
