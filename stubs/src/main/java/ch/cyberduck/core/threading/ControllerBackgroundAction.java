/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.pool.SessionPool;

/**
 * Session action reporting its progress and failures to the controller
 */
public abstract class ControllerBackgroundAction<T> extends SessionBackgroundAction<T> {

    public ControllerBackgroundAction(final Controller controller, final SessionPool pool) {
        super(controller, pool, controller, SessionBackgroundAction.alert(controller));
    }
}
