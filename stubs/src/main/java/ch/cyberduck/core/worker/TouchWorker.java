/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.MappingMimeTypeService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Touch;
import ch.cyberduck.core.transfer.TransferStatus;

import java.text.MessageFormat;

/**
 * Creates an empty file
 */
public class TouchWorker extends Worker<Path> {
    private final Path file;

    public TouchWorker(final Path file) {
        this.file = file;
    }

    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        final Touch<?> feature = session.getFeature(Touch.class);
        final TransferStatus status = new TransferStatus()
                .setLength(0L)
                .setMime(new MappingMimeTypeService().getMime(file.getName()))
                .setLockId(this.getLockId(file));
        return feature.touch(file, status);
    }

    /**
     * @return Lock to send with the request or null
     */
    protected String getLockId(final Path file) {
        return null;
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Uploading {0}", "Status"), file.getName());
    }
}
