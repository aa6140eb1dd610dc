/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Symlink;

import java.text.MessageFormat;

/**
 * Creates a symbolic link
 */
public class CreateSymlinkWorker extends Worker<Path> {
    private final Path link;
    private final String target;

    /**
     * @param link   Link to create
     * @param target Path the link points to
     */
    public CreateSymlinkWorker(final Path link, final String target) {
        this.link = link;
        this.target = target;
    }

    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        final Symlink feature = session.getFeature(Symlink.class);
        if(null == feature) {
            throw new UnsupportedException(String.format("%s feature not supported for %s", Symlink.class.getName(), session.getHost().getProtocol()));
        }
        feature.symlink(link, target);
        return link;
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Uploading {0}", "Status"), link.getName());
    }
}
