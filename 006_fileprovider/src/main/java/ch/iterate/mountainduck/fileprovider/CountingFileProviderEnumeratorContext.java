/*
 * Decorates an enumerator context: each added item and the finish call go to the wrapped context,
 * while an atomic counter tracks added items for size. The page size hint passes through
 * unchanged.
 */
package ch.iterate.mountainduck.fileprovider;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CountingFileProviderEnumeratorContext implements FileProviderEnumeratorContext {
    private static final Logger log = LogManager.getLogger(CountingFileProviderEnumeratorContext.class.getName());

    private final FileProviderEnumeratorContext proxy;

    private final AtomicInteger count = new AtomicInteger();

    protected CountingFileProviderEnumeratorContext(FileProviderEnumeratorContext proxy) {
        this.proxy = proxy;
    }

    public int size() {
        return count.get();
    }

    @Override
    public void addItem(final NSFileProviderItem item) {
        log.debug("Add {}", item);
        proxy.addItem(item);
        // The count goes up after the proxy call, so an item whose addItem throws is not counted.
        count.incrementAndGet();

    }

    @Override
    public void finish_error(NSFileProviderPage nextPage, NSFileProviderError error) {
        log.debug("Finish with {} items", count.get());
        // The counter is not reset here, so size stays the total after finishing.
        proxy.finish_error(nextPage, error);
    }

    @Override
    public int suggestedPageSize() {
        return proxy.suggestedPageSize();
    }

}
