/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Quota;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;

/**
 * Space of the disk holding the folder of the bookmark
 */
public class LocalQuotaFeature implements Quota {

    private final LocalSession session;

    public LocalQuotaFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public Space get() throws BackgroundException {
        try {
            final FileStore store = Files.getFileStore(LocalHomeFeature.toLocal(session.getHost()));
            return new Space(store.getTotalSpace() - store.getUnallocatedSpace(), store.getUsableSpace());
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }
}
