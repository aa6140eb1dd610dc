/*
 * Combines several cancellation checks into one: validate runs each in array order, and the first
 * that throws stops the loop and propagates; with no checks it never throws.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.io.StreamCancelation;

/**
 * Chained cancellation
 */
public class ChainedStreamCancelation implements StreamCancelation {

    private final StreamCancelation[] chain;

    /**
     * Chained cancellation
     *
     * @param proxies Cancellation implementations in chain
     */
    public ChainedStreamCancelation(final StreamCancelation... proxies) {
        this.chain = proxies;
    }

    @Override
    public void validate() throws ConnectionCanceledException {
        for(final StreamCancelation proxy : chain) {
            proxy.validate();
        }
    }
}
