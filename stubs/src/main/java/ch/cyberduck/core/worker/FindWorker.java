/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.Cache;
import ch.cyberduck.core.CachingFindFeature;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Find;
import ch.cyberduck.core.shared.DefaultFindFeature;

import java.text.MessageFormat;

/**
 * Whether a file exists, answered from the cache when its folder is cached
 */
public class FindWorker extends Worker<Boolean> {
    private final Cache<Path> cache;
    private final Path file;

    public FindWorker(final Cache<Path> cache, final Path file) {
        this.cache = cache;
        this.file = file;
    }

    @Override
    public Boolean run(final Session<?> session) throws BackgroundException {
        return new CachingFindFeature(session, cache, session.getFeature(Find.class, new DefaultFindFeature(session))).find(file);
    }

    @Override
    public Boolean initialize() {
        return false;
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Getting attributes of {0}", "Status"), file.getName());
    }
}
