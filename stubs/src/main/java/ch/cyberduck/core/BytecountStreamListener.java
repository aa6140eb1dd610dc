/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.io.StreamListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts bytes sent and received and passes the counts on to a delegate
 */
public class BytecountStreamListener implements StreamListener {

    private final StreamListener delegate;

    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong recv = new AtomicLong();

    public BytecountStreamListener() {
        this(new StreamListener() {
        });
    }

    public BytecountStreamListener(final StreamListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void sent(final long bytes) {
        sent.addAndGet(bytes);
        delegate.sent(bytes);
    }

    @Override
    public void recv(final long bytes) {
        recv.addAndGet(bytes);
        delegate.recv(bytes);
    }

    /**
     * @return Total bytes sent
     */
    public long getSent() {
        return sent.get();
    }

    /**
     * @return Total bytes received
     */
    public long getRecv() {
        return recv.get();
    }
}
