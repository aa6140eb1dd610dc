/*
 * A background worker that asks the session's PromptUrlProvider feature for an upload share URL
 * for one path, passing the caller's options and password callback through unchanged. Options
 * binds the provider's second, upload-side type parameter; the download-side parameter is fixed to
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

public class UploadShareWorker<Options> extends Worker<DescriptiveUrl> {

    private final Path file;
    private final Options options;
    private PasswordCallback callback;

    public UploadShareWorker(final Path file, final Options options, final PasswordCallback callback) {
        this.file = file;
        this.options = options;
        this.callback = callback;
    }

    @Override
    public DescriptiveUrl run(final Session<?> session) throws BackgroundException {
        final PromptUrlProvider<Void, Options> provider = session.getFeature(PromptUrlProvider.class);
        return provider.toUploadUrl(file, options, callback);
    }
}
