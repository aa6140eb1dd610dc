/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.UnsupportedException;
import ch.cyberduck.core.features.Restore;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings back files from archive or trash
 */
public class RestoreWorker extends Worker<List<Path>> {
    private final LoginCallback prompt;
    private final List<Path> files;

    public RestoreWorker(final LoginCallback prompt, final List<Path> files) {
        this.prompt = prompt;
        this.files = files;
    }

    @Override
    public List<Path> run(final Session<?> session) throws BackgroundException {
        final Restore feature = session.getFeature(Restore.class);
        if(null == feature) {
            throw new UnsupportedException(String.format("%s feature not supported for %s", Restore.class.getName(), session.getHost().getProtocol()));
        }
        final List<Path> restored = new ArrayList<>();
        for(Path file : files) {
            this.verify();
            if(feature.isRestorable(file)) {
                feature.restore(file, prompt);
                restored.add(file);
            }
        }
        return restored;
    }

    @Override
    public List<Path> initialize() {
        return new ArrayList<>();
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Restoring {0}", "Status"), files.isEmpty() ? "" : files.get(0).getName());
    }
}
