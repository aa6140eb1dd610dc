/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.pool;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.proxy.ProxyFactory;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.cyberduck.core.threading.CancelCallback;
import ch.cyberduck.core.vault.VaultRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out connected sessions of one bookmark
 */
public interface SessionPool {

    /**
     * Pool without sessions for work that needs no connection: borrow gives null
     */
    SessionPool DISCONNECTED = new SessionPool() {
        @Override
        public Session<?> borrow(final BackgroundActionState callback) {
            return null;
        }

        @Override
        public void release(final Session<?> session, final BackgroundException failure) {
            //
        }

        @Override
        public void evict() {
            //
        }

        @Override
        public Host getHost() {
            return null;
        }

        @Override
        public VaultRegistry getVaultRegistry() {
            return VaultRegistry.DISABLED;
        }

        @Override
        public void shutdown() {
            //
        }

        @Override
        public Session.State getState() {
            return Session.State.closed;
        }

        @Override
        public <T> T getFeature(final Class<T> type) {
            return null;
        }

        @Override
        public String toString() {
            return "SessionPool{disconnected}";
        }
    };

    /**
     * @param callback Cancel state of the caller while waiting for a connection
     * @return Connected session
     */
    Session<?> borrow(BackgroundActionState callback) throws BackgroundException;

    /**
     * Give back a session
     *
     * @param failure Failure of the work done with the session or null
     */
    void release(Session<?> session, BackgroundException failure);

    /**
     * Close idle sessions
     */
    void evict();

    Host getHost();

    VaultRegistry getVaultRegistry();

    /**
     * Close all sessions. The pool cannot be used afterwards.
     */
    void shutdown();

    Session.State getState();

    /**
     * @return Feature of a session of this pool or null
     */
    <T> T getFeature(Class<T> type);

    /**
     * Pool of one session that is kept open
     */
    final class SingleSessionPool implements SessionPool {
        private static final Logger log = LogManager.getLogger(SingleSessionPool.class.getName());

        private final Session<?> session;
        private final VaultRegistry registry;

        public SingleSessionPool(final Session<?> session) {
            this(session, VaultRegistry.DISABLED);
        }

        public SingleSessionPool(final Session<?> session, final VaultRegistry registry) {
            this.session = session;
            this.registry = registry;
        }

        /**
         * @return The session, connected first if needed
         */
        @Override
        public Session<?> borrow(final BackgroundActionState callback) throws BackgroundException {
            final CancelCallback cancel = () -> {
                if(callback.isCanceled()) {
                    throw new ConnectionCanceledException();
                }
            };
            cancel.verify();
            synchronized(session) {
                if(!session.isConnected()) {
                    log.debug("Connect session {}", session);
                    session.open(ProxyFactory.get(), HostKeyCallback.noop, LoginCallback.noop, cancel);
                    session.login(LoginCallback.noop, cancel);
                }
            }
            return session;
        }

        @Override
        public void release(final Session<?> session, final BackgroundException failure) {
            //
        }

        @Override
        public void evict() {
            //
        }

        @Override
        public Host getHost() {
            return session.getHost();
        }

        @Override
        public VaultRegistry getVaultRegistry() {
            return registry;
        }

        @Override
        public void shutdown() {
            try {
                session.close();
            }
            catch(BackgroundException e) {
                log.warn("Failure {} closing session {}", e, session);
            }
        }

        @Override
        public Session.State getState() {
            return session.getState();
        }

        @Override
        public <T> T getFeature(final Class<T> type) {
            return session.getFeature(type);
        }

        @Override
        public String toString() {
            return "SingleSessionPool{" + session + '}';
        }
    }
}
