/*
 * Schedules background and main-thread actions through the single-thread superclass, while
 * forwarding messages, transcript logging and action start, cancel and stop notifications to a
 * wrapped proxy controller. Work runs locally, but status reaches whichever controller was passed
 * in.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.SingleThreadController;
import ch.cyberduck.core.TranscriptListener;
import ch.cyberduck.core.threading.BackgroundAction;
import ch.cyberduck.core.threading.MainAction;

import java.util.concurrent.Future;

public class FilesystemController extends SingleThreadController {

    /**
     * Receives every status and lifecycle callback; in this class it is never used for scheduling.
     */
    private final Controller proxy;

    public FilesystemController(final Controller proxy) {
        this.proxy = proxy;
    }

    @Override
    public <T> Future<T> background(final BackgroundAction<T> runnable) {
        return super.background(runnable);
    }

    @Override
    public void invoke(final MainAction runnable, boolean wait) {
        super.invoke(runnable, wait);
    }

    @Override
    public void message(final String message) {
        proxy.message(message);
    }

    @Override
    public void log(final TranscriptListener.Type request, final String message) {
        proxy.log(request, message);
    }

    @Override
    public void start(final BackgroundAction action) {
        proxy.start(action);
    }

    @Override
    public void cancel(final BackgroundAction action) {
        proxy.cancel(action);
    }

    @Override
    public void stop(final BackgroundAction action) {
        proxy.stop(action);
    }
}
