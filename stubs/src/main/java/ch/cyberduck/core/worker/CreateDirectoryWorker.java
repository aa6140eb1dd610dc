/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.transfer.TransferStatus;

import java.text.MessageFormat;

/**
 * Creates a folder
 */
public class CreateDirectoryWorker extends Worker<Path> {
    private final Path folder;
    private final String region;

    /**
     * @param region Region for a new container or null for the default
     */
    public CreateDirectoryWorker(final Path folder, final String region) {
        this.folder = folder;
        this.region = region;
    }

    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        final Directory<?> feature = session.getFeature(Directory.class);
        return feature.mkdir(folder, new TransferStatus().setRegion(region));
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Making directory {0}", "Status"), folder.getName());
    }
}
