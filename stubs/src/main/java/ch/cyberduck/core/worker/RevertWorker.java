/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Versioning;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes previous versions the current contents of their files
 */
public class RevertWorker extends Worker<List<Path>> {
    private final List<Path> files;

    public RevertWorker(final List<Path> files) {
        this.files = files;
    }

    @Override
    public List<Path> run(final Session<?> session) throws BackgroundException {
        final Versioning feature = session.getFeature(Versioning.class);
        if(null == feature) {
            throw new UnsupportedException(String.format("%s feature not supported for %s", Versioning.class.getName(), session.getHost().getProtocol()));
        }
        final List<Path> reverted = new ArrayList<>();
        for(Path file : files) {
            this.verify();
            feature.revert(file);
            reverted.add(file);
        }
        return reverted;
    }

    @Override
    public List<Path> initialize() {
        return new ArrayList<>();
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Reverting {0}", "Status"), files.isEmpty() ? "" : files.get(0).getName());
    }
}
