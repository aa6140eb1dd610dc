/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the running and cancel state of an action and notifies its listeners
 */
public abstract class AbstractBackgroundAction<T> implements BackgroundAction<T> {
    private static final Logger log = LogManager.getLogger(AbstractBackgroundAction.class.getName());

    private final AtomicBoolean canceled = new AtomicBoolean();
    private final AtomicBoolean running = new AtomicBoolean();

    protected final Set<BackgroundActionListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void init() throws BackgroundException {
        log.debug("Initialize {}", this);
    }

    @Override
    public void prepare() throws ConnectionCanceledException {
        if(this.isCanceled()) {
            throw new ConnectionCanceledException();
        }
        running.set(true);
        for(BackgroundActionListener listener : listeners) {
            listener.start(this);
        }
    }

    @Override
    public boolean alert(final BackgroundException failure) {
        return false;
    }

    @Override
    public void finish() {
        running.set(false);
        for(BackgroundActionListener listener : listeners) {
            listener.stop(this);
        }
    }

    @Override
    public void cleanup() {
        //
    }

    @Override
    public void cancel() {
        log.debug("Cancel background action {}", this);
        if(canceled.compareAndSet(false, true)) {
            for(BackgroundActionListener listener : listeners) {
                listener.cancel(this);
            }
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled.get();
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public Context getContext() {
        return Context.interactive;
    }

    @Override
    public String getActivity() {
        return LocaleFactory.localizedString("Unknown");
    }

    @Override
    public void addListener(final BackgroundActionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(final BackgroundActionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return String.format("%s{canceled=%s, running=%s}", this.getClass().getSimpleName(), canceled.get(), running.get());
    }
}
