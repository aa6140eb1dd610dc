/*
 * Wraps another changes context, forwards each update, deletion and finish call to it, and counts
 * updates and deletions together so size reports how many changes passed through. The counter is
 * atomic, so size can be read from another thread while changes are reported.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.core.exception.NotfoundException;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Count the number of items enumerated
 */
public class CountingFileProviderChangesContext implements FileProviderChangesContext {
    private static final Logger log = LogManager.getLogger(CountingFileProviderChangesContext.class.getName());

    private final FileProviderChangesContext proxy;

    private final AtomicInteger count = new AtomicInteger();

    protected CountingFileProviderChangesContext(FileProviderChangesContext proxy) {
        this.proxy = proxy;
    }

    public int size() {
        return count.get();
    }

    @Override
    public void updated(FileProviderFilesystemDelegate.InternalFileProviderItem item) throws NotfoundException {
        // The count goes up only after the proxy accepts the item, so an update that throws
        // NotfoundException is not counted.
        proxy.updated(item);
        count.incrementAndGet();
    }

    @Override
    public void deleted(String itemIdentifier) {
        proxy.deleted(itemIdentifier);
        count.incrementAndGet();
    }

    @Override
    public void finish_moreComing_error(final NSData anchor, final boolean more, final NSFileProviderError error) {
        log.debug("Finish with {} items", count.get());
        // Finishing does not reset the counter; size keeps the running total across batches.
        proxy.finish_moreComing_error(anchor, more, error);
    }

    @Override
    public int suggestedBatchSize() {
        return proxy.suggestedBatchSize();
    }
}
