/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.CancelCallback;

/**
 * Opens and closes sessions
 */
public interface ConnectionService {

    /**
     * Connect if not connected
     *
     * @return True if a new connection was made
     */
    boolean check(Session<?> session, CancelCallback callback) throws BackgroundException;

    void connect(Session<?> session, CancelCallback cancel) throws BackgroundException;

    /**
     * Disconnect, ignoring failures
     */
    void close(Session<?> session);
}
