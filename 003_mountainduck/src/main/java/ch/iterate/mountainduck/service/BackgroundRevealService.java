/*
 * Wraps another reveal service so that each reveal runs on a single-thread pool named reveal and
 * the call returns at once.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.local.RevealService;
import ch.cyberduck.core.threading.DefaultThreadPool;
import ch.cyberduck.core.threading.ThreadPool;

import java.io.Closeable;
import java.util.concurrent.RejectedExecutionException;

/**
 * Run reveal in a separate thread.
 */
public class BackgroundRevealService implements RevealService, Closeable {

    private final RevealService proxy;

    private final ThreadPool pool = new DefaultThreadPool("reveal", 1);

    public BackgroundRevealService(final RevealService proxy) {
        this.proxy = proxy;
    }

    @Override
    public boolean reveal(final Local file, final boolean select) {
        try {
            // True means the task was queued, not that the reveal succeeded; the wrapped call's
            // own result is discarded.
            pool.execute(() -> proxy.reveal(file, select));
            return true;
        }
        catch(RejectedExecutionException e) {
            // If the pool refuses the task, reveal reports false.
            return false;
        }
    }

    @Override
    public void close() {
        pool.shutdown(false);
    }
}
