/*
 * Base decorator for QueueReadSubmitter that hands each read to the wrapped submitter and returns
 * its result. Subclasses such as MountStatusQueueReadSubmitter run their checks and then call
 * super.read.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

public class ProxyQueueReadSubmitter implements QueueReadSubmitter {
    private final QueueReadSubmitter proxy;

    public ProxyQueueReadSubmitter(final QueueReadSubmitter proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean read(final Local local, final Path file) throws BackgroundException {
        return proxy.read(local, file);
    }
}
