/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Restore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Brings back the version of a file saved last in the hidden folder of the bookmark's folder, in
 * place of the current contents, which are kept as a version in turn; a deleted file comes back
 * the same way
 */
public class LocalRestoreFeature implements Restore {

    private final LocalSession session;

    public LocalRestoreFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public void restore(final Path file, final ConnectionCallback prompt) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(file.getAbsolute());
        try {
            final java.nio.file.Path previous = LocalVersioningFeature.latest(LocalVersioningFeature.toVersions(session.getHost(), path));
            if(null == previous) {
                throw new NotfoundException(String.format("No previous version of %s", file.getAbsolute()));
            }
            new LocalVersioningFeature(session).save(file);
            Files.move(previous, path);
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    /**
     * @return True when a previous version is kept
     */
    @Override
    public boolean isRestorable(final Path file) {
        try {
            return null != LocalVersioningFeature.latest(LocalVersioningFeature.toVersions(session.getHost(), Paths.get(file.getAbsolute())));
        }
        catch(IOException e) {
            return false;
        }
    }
}
