/*
 * Worker action that discards every pooled connection when an alerted failure is diagnosed as
 * network related, so later work opens fresh sessions. Equality is per instance: each action
 * carries its own private token, so two actions running the same worker never compare equal.
 */
package ch.iterate.mountainduck.threading;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.cyberduck.core.threading.FailureDiagnostics;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.cyberduck.core.worker.Worker;

import java.util.Objects;

/**
 * Evicts pooled connections when an alerted failure is network related
 */
public class FilesystemWorkerBackgroundAction<T> extends WorkerBackgroundAction<T> {

    /**
     * This is an identity token created per instance; equals and hashCode use only this, so an
     * action equals only itself.
     */
    private final Object single = new Object();

    private final Worker<T> worker;

    private final SessionPool pool;

    /**
     * The raw cast adapts the default diagnostics to the BackgroundException-typed interface.
     */
    private final FailureDiagnostics<BackgroundException> diagnostics
            = (FailureDiagnostics) new DefaultFailureDiagnostics();

    public FilesystemWorkerBackgroundAction(final Worker<T> worker,
                                            final SessionPool pool,
                                            final Controller controller,
                                            final AlertCallback alert) {
        super(controller, pool, worker, controller, alert);
        this.worker = worker;
        this.pool = pool;
    }

    @Override
    public boolean alert(final BackgroundException failure) {
        // Eviction is considered only when the superclass alert returns true, and that result is
        // passed back unchanged.
        if(super.alert(failure)) {
            // Other failure types, such as login or access errors, leave the pooled connections in
            // place.
            if(diagnostics.determine(failure) == FailureDiagnostics.Type.network) {
                // Discard all connections
                this.pool.evict();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        final FilesystemWorkerBackgroundAction<?> that = (FilesystemWorkerBackgroundAction<?>) o;
        return Objects.equals(single, that.single);
    }

    @Override
    public int hashCode() {
        return single.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilesystemWorkerBackgroundAction{");
        sb.append("worker=").append(worker);
        sb.append('}');
        return sb.toString();
    }
}
