/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Cache;
import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.ListService;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ListCanceledException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.text.MessageFormat;
import java.util.Optional;

/**
 * Lists a folder. A cached listing is returned without asking the server. The listener is reset,
 * gets the entries and is told when the worker is done.
 */
public class ListWorker extends Worker<AttributedList<Path>> {
    private static final Logger log = LogManager.getLogger(ListWorker.class.getName());

    private final Cache<Path> cache;
    private final Path directory;
    private final ListProgressListener listener;

    public ListWorker(final Cache<Path> cache, final Path directory, final ListProgressListener listener) {
        this.cache = cache;
        this.directory = directory;
        this.listener = listener;
    }

    @Override
    public AttributedList<Path> run(final Session<?> session) throws BackgroundException {
        this.verify();
        // The listener forgets the entries of an earlier run before this listing
        listener.reset();
        if(this.isCached()) {
            final AttributedList<Path> list = cache.get(directory);
            log.debug("Return cached listing for {}", directory);
            listener.chunk(directory, list);
            return list;
        }
        final AttributedList<Path> list = session.getFeature(ListService.class).list(directory, listener);
        if(this.isCanceled()) {
            throw new ListCanceledException(list);
        }
        cache.put(directory, list);
        return list;
    }

    /**
     * @return True if the listing is taken from the cache: cached and still valid
     */
    public boolean isCached() {
        return cache.isValid(directory);
    }

    @Override
    public AttributedList<Path> initialize() {
        return AttributedList.emptyList();
    }

    @Override
    public void cleanup(final AttributedList<Path> result, final BackgroundException failure) {
        listener.cleanup(directory, result, Optional.ofNullable(failure));
        super.cleanup(result, failure);
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Listing directory {0}", "Status"), directory.getName());
    }

    @Override
    public String toString() {
        return String.format("%s{directory=%s}", this.getClass().getSimpleName(), directory);
    }
}
