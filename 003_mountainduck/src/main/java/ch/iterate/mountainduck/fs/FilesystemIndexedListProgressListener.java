/*
 * Base for listing listeners that add their own indexed handling while forwarding everything to
 * another FilesystemListProgressListener. Iteration (hasNext, next, await), search, message and
 * cleanup go straight to the proxy. Chunk and reset run this object's inherited behaviour first
 * and then the proxy's. Listeners can be stacked by passing one as the proxy of another.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.IndexedListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.util.Comparator;
import java.util.Optional;

/**
 * Indexed listener delegating to a proxy listener
 */
public abstract class FilesystemIndexedListProgressListener extends IndexedListProgressListener implements FilesystemListProgressListener {

    private final FilesystemListProgressListener proxy;

    /**
     * @param proxy Listener to delegate to
     */
    public FilesystemIndexedListProgressListener(final FilesystemListProgressListener proxy) {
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
    public void chunk(final Path directory, final AttributedList<Path> list) throws ConnectionCanceledException {
        // Order matters: the proxy receives the same list object after the inherited handling has
        // run. Any entries a subclass removed during that handling are already gone when the proxy
        // sees the chunk.
        super.chunk(directory, list);
        proxy.chunk(directory, list);
    }

    @Override
    public FilesystemIndexedListProgressListener reset() throws BackgroundException {
        // Resets inherited state before the proxy's. It returns this, not the proxy, so callers
        // keep hold of the wrapper.
        super.reset();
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
