/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Home;
import ch.cyberduck.core.shared.DefaultHomeFinderService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.text.MessageFormat;

/**
 * Finds the working directory after connecting and lists it
 */
public class MountWorker extends Worker<Path> {
    private static final Logger log = LogManager.getLogger(MountWorker.class.getName());

    private final Host bookmark;
    private final Cache<Path> cache;
    private final ListProgressListener listener;

    public MountWorker(final Host bookmark, final Cache<Path> cache, final ListProgressListener listener) {
        this.bookmark = bookmark;
        this.cache = cache;
        this.listener = listener;
    }

    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        return this.list(session, new DefaultHomeFinderService(session));
    }

    /**
     * Lists the home folder
     *
     * @return Working directory
     */
    protected Path list(final Session<?> session, final Home feature) throws BackgroundException {
        Path home = feature.find();
        if(null == home) {
            home = Home.root();
        }
        this.list(session, home);
        return home;
    }

    private void list(final Session<?> session, final Path directory) throws BackgroundException {
        final SessionListWorker worker = new SessionListWorker(cache, directory, listener);
        try {
            worker.cleanup(worker.run(session), null);
        }
        catch(BackgroundException e) {
            worker.cleanup(worker.initialize(), e);
            throw e;
        }
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Opening {0} connection to {1}", "Status"),
                bookmark.getProtocol().getName(), bookmark.getHostname());
    }
}
