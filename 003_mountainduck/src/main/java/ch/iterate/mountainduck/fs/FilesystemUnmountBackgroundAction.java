/*
 * Runs FilesystemUnmountWorker for a mounted filesystem as a background action, with a
 * disconnected session pool and alerts suppressed. When the action finishes, the callback is told
 * which filesystem it was.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.threading.DisabledAlertCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemUnmountBackgroundAction extends FilesystemBackgroundAction<Boolean> {
    private static final Logger log = LogManager.getLogger(FilesystemUnmountBackgroundAction.class.getName());

    private final Filesystem fs;
    private final Callback callback;

    public interface Callback {
        void done(Filesystem mount);
    }

    public FilesystemUnmountBackgroundAction(final Controller controller, final Filesystem fs, final Callback callback) {
        super(controller, fs, SessionPool.DISCONNECTED, new FilesystemUnmountWorker(fs),
                controller, new DisabledAlertCallback());
        this.fs = fs;
        this.callback = callback;
    }

    @Override
    public Boolean run() throws BackgroundException {
        log.info("Unmount {}", fs);
        // Runs the worker with a null session; FilesystemUnmountWorker.run never reads its session
        // argument.
        return this.run(null);
    }

    @Override
    public void finish() {
        super.finish();

        // Called after the superclass finish steps, once per finished action, whether or not the
        // unmount succeeded.
        this.callback.done(fs);
    }
}
