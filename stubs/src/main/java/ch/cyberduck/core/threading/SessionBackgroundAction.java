/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.ProgressListener;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.pool.SessionPool;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action borrowing a session from the pool for its run and alerting failures for the pool's host
 */
public abstract class SessionBackgroundAction<T> extends AbstractBackgroundAction<T> {
    private static final Logger log = LogManager.getLogger(SessionBackgroundAction.class.getName());

    private final SessionPool pool;
    private final ProgressListener progress;
    private final AlertCallback alert;
    /**
     * Messages of this action for the alert
     */
    private final StringBuilder transcript = new StringBuilder();

    protected SessionBackgroundAction(final BackgroundActionListener listener, final SessionPool pool,
                                      final ProgressListener progress, final AlertCallback alert) {
        this.pool = pool;
        this.progress = progress;
        this.alert = alert;
        if(null != listener) {
            this.addListener(listener);
        }
    }

    /**
     * @return Alert callback configured for the controller, or one that only logs when none is
     * configured
     */
    protected static AlertCallback alert(final ch.cyberduck.core.Controller controller) {
        try {
            return ch.cyberduck.core.AlertCallbackFactory.get(controller);
        }
        catch(ch.cyberduck.core.FactoryException e) {
            log.warn("No alert callback configured. {}", e.getMessage());
            return new DisabledAlertCallback();
        }
    }

    public SessionPool getPool() {
        return pool;
    }

    @Override
    public void prepare() throws ConnectionCanceledException {
        super.prepare();
        this.message(this.getActivity());
    }

    protected void message(final String message) {
        if(null != progress && null != message) {
            progress.message(message);
        }
        if(StringUtils.isNotBlank(message)) {
            transcript.append(message).append('\n');
        }
    }

    @Override
    public T run() throws BackgroundException {
        final Session<?> session = pool.borrow(this);
        BackgroundException failure = null;
        try {
            return this.run(session);
        }
        catch(BackgroundException e) {
            failure = e;
            throw e;
        }
        finally {
            if(null != session) {
                pool.release(session, failure);
            }
        }
    }

    /**
     * Work done with the borrowed session. The session is null for a pool without connection.
     */
    public abstract T run(Session<?> session) throws BackgroundException;

    @Override
    public boolean alert(final BackgroundException failure) {
        if(this.isCanceled()) {
            log.debug("Skip alert for canceled action {}", this);
            return false;
        }
        if(null == alert || null == pool.getHost()) {
            return false;
        }
        return alert.alert(pool.getHost(), failure, transcript);
    }

    @Override
    public void finish() {
        super.finish();
        if(null != progress) {
            progress.message(StringUtils.EMPTY);
        }
    }
}
