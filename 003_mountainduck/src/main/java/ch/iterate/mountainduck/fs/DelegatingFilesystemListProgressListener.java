/*
 * Passes listener calls straight to the wrapped listener, so a subclass can change single methods.
 * reset is the one exception to plain forwarding: it discards the proxy's return value and returns
 * this, so callers that chain on the result stay on the wrapper. The two-argument search is not
 * overridden here, so it uses the interface's version instead of the proxy's.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.util.Comparator;
import java.util.Optional;

public class DelegatingFilesystemListProgressListener implements FilesystemListProgressListener {

    private final FilesystemListProgressListener proxy;

    public DelegatingFilesystemListProgressListener(final FilesystemListProgressListener proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean hasNext() {
        return proxy.hasNext();
    }

    @Override
    public Path next() throws BackgroundException {
        return proxy.next();
    }

    @Override
    public void await() throws BackgroundException {
        proxy.await();
    }

    @Override
    public Path search(final Path directory, final String filename, final Comparator<String> comparator) throws BackgroundException {
        return proxy.search(directory, filename, comparator);
    }

    @Override
    public void chunk(final Path folder, final AttributedList<Path> list) throws ConnectionCanceledException {
        proxy.chunk(folder, list);
    }

    @Override
    public FilesystemListProgressListener reset() throws BackgroundException {
        proxy.reset();
        return this;
    }

    @Override
    public void message(final String message) {
        proxy.message(message);
    }

    @Override
    public void cleanup(final Path directory, final AttributedList<Path> list, final Optional<BackgroundException> e) {
        proxy.cleanup(directory, list, e);
    }
}
