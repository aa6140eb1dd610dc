/*
 * Runs a worker against a session pool as a background action while holding the filesystem it acts
 * for. Three constructors cover controller-driven use, with or without a progress listener, and
 * listener-driven use with an alert callback. Equality and hash code depend only on the
 * filesystem's host. Two actions for the same host therefore compare equal whatever worker they
 * run, so anything that deduplicates actions by equals treats them as one.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.BackgroundActionListener;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.cyberduck.core.worker.Worker;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class FilesystemBackgroundAction<T> extends WorkerBackgroundAction<T> {
    private static final Logger log = LogManager.getLogger(FilesystemBackgroundAction.class.getName());

    /**
     * The host of this filesystem is the only thing equals and hashCode look at.
     */
    private final Filesystem fs;

    public FilesystemBackgroundAction(final Controller controller, final Filesystem fs, final SessionPool session, final Worker<T> worker) {
        super(controller, session, worker);
        this.fs = fs;
    }

    public FilesystemBackgroundAction(final Controller controller, final Filesystem fs, final SessionPool session, final Worker<T> worker,
                                    final ProgressListener progress) {
        super(controller, session, worker, progress);
        this.fs = fs;
    }

    public FilesystemBackgroundAction(final BackgroundActionListener listener, final Filesystem fs, final SessionPool session, final Worker<T> worker,
                                    final ProgressListener progress, final AlertCallback alert) {
        super(listener, session, worker, progress, alert);
        this.fs = fs;
    }

    @Override
    public final boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        // The instanceof check accepts any subclass, so actions of different subclasses for the
        // same host are equal. Because equals is final, subclasses cannot narrow this.
        if(!(o instanceof FilesystemBackgroundAction)) {
            return false;
        }
        FilesystemBackgroundAction that = (FilesystemBackgroundAction) o;
        return Objects.equals(fs.getHost(), that.fs.getHost());
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Uses the host only, matching equals; a null host contributes 0 through Objects.hashCode.
        result = 31 * result + Objects.hashCode(fs.getHost());
        return result;
    }
}
