/*
 * A background worker that asks the session's PromptUrlProvider feature for a download share URL
 * for one path, passing the caller's options and password callback through unchanged. Options
 * binds the provider's first, download-side type parameter; the upload-side parameter is fixed to
 * Void.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.PromptUrlProvider;
import ch.cyberduck.core.worker.Worker;

public class DownloadShareWorker<Options> extends Worker<DescriptiveUrl> {

    private final Path file;
    private final Options options;
    private PasswordCallback callback;

    public DownloadShareWorker(final Path file, final Options options, final PasswordCallback callback) {
        this.file = file;
        this.options = options;
        this.callback = callback;
    }

    @Override
    public DescriptiveUrl run(final Session<?> session) throws BackgroundException {
        // The feature is looked up on every run, so the same worker can run against whichever
        // session it is handed.
        final PromptUrlProvider<Options, Void> provider = session.getFeature(PromptUrlProvider.class);
        return provider.toDownloadUrl(file, options, callback);
    }
}
