/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.ConnectionRefusedException;
import ch.cyberduck.core.exception.ConnectionTimeoutException;
import ch.cyberduck.core.exception.ResolveFailedException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.ssl.KeychainX509KeyManager;
import ch.cyberduck.core.ssl.KeychainX509TrustManager;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.cyberduck.core.threading.CancelCallback;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.cyberduck.core.vault.VaultRegistryFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes pools handing out sessions of the bookmark's protocol, opened and logged in through a connection service
 */
public final class SessionPoolFactory {
    private static final Logger log = LogManager.getLogger(SessionPoolFactory.class.getName());

    /**
     * What the sessions are used for
     */
    public enum Usage {
        transfer,
        browser
    }

    private SessionPoolFactory() {
    }

    /**
     * Pool logging in with the prompts of the controller
     */
    public static SessionPool create(final Controller controller, final Host bookmark) {
        return new DefaultSessionPool(new LoginConnectionService(LoginCallbackFactory.get(controller),
                HostKeyCallbackFactory.get(controller, bookmark.getProtocol()), PasswordStoreFactory.get(), controller),
                bookmark, VaultRegistryFactory.get(PasswordCallbackFactory.get(controller)), Usage.transfer);
    }

    public static SessionPool create(final ConnectionService connect, final Controller controller, final Host bookmark,
                                     final KeychainX509TrustManager trust, final KeychainX509KeyManager key,
                                     final VaultRegistry registry) {
        return create(connect, controller, bookmark, trust, key, registry, Usage.transfer);
    }

    /**
     * @param trust Server certificate verification of TLS connections
     * @param key   Client certificates of TLS connections
     */
    public static SessionPool create(final ConnectionService connect, final Controller controller, final Host bookmark,
                                     final KeychainX509TrustManager trust, final KeychainX509KeyManager key,
                                     final VaultRegistry registry, final Usage usage) {
        // The controller and the trust and key managers are ignored here, and every usage gets
        // this same pool. The library instead builds each session with the trust and key managers
        // and chooses the kind of pool from the usage and the protocol's statefulness.
        return new DefaultSessionPool(connect, bookmark, registry, usage);
    }

    /**
     * Keeps released sessions for reuse and makes a new session when none is idle
     */
    private static final class DefaultSessionPool implements SessionPool {
        private final ConnectionService connect;
        private final Host bookmark;
        private final VaultRegistry registry;
        private final Usage usage;

        private final Deque<Session<?>> idle = new ArrayDeque<>();
        private final Set<Session<?>> sessions = new HashSet<>();
        private boolean shutdown;

        DefaultSessionPool(final ConnectionService connect, final Host bookmark, final VaultRegistry registry, final Usage usage) {
            this.connect = connect;
            this.bookmark = bookmark;
            this.registry = registry;
            this.usage = usage;
        }

        /**
         * @throws IllegalStateException When the pool is shut down
         */
        @Override
        public Session<?> borrow(final BackgroundActionState callback) throws BackgroundException {
            final Session<?> session;
            synchronized(this) {
                if(shutdown) {
                    throw new IllegalStateException(String.format("Pool for %s is shut down", bookmark));
                }
                final Session<?> next = idle.pollFirst();
                if(null == next) {
                    // In this stub each new session comes from the protocol's own createSession,
                    // so nothing given to the create methods besides the bookmark, registry and
                    // connection service shapes it.
                    session = bookmark.getProtocol().createSession(bookmark);
                    if(null == session) {
                        throw new ConnectionRefusedException(String.format("No session for protocol %s",
                                bookmark.getProtocol().getIdentifier()), null);
                    }
                    session.withRegistry(registry);
                    sessions.add(session);
                }
                else {
                    session = next;
                }
            }
            final CancelCallback cancel = () -> {
                if(callback.isCanceled()) {
                    throw new ConnectionCanceledException();
                }
            };
            try {
                connect.check(session, cancel);
            }
            catch(BackgroundException e) {
                log.warn("Failure {} connecting session {}", e, session);
                synchronized(this) {
                    sessions.remove(session);
                }
                connect.close(session);
                throw e;
            }
            return session;
        }

        @Override
        public void release(final Session<?> session, final BackgroundException failure) {
            if(null == session) {
                return;
            }
            final boolean close;
            synchronized(this) {
                close = shutdown || (null != failure && isConnectionFailure(failure)) || !sessions.contains(session);
                if(close) {
                    sessions.remove(session);
                }
                else if(!idle.contains(session)) {
                    idle.addFirst(session);
                }
            }
            if(close) {
                connect.close(session);
            }
        }

        private static boolean isConnectionFailure(final BackgroundException failure) {
            return failure instanceof ConnectionRefusedException
                    || failure instanceof ConnectionTimeoutException
                    || failure instanceof ResolveFailedException;
        }

        @Override
        public void evict() {
            final Set<Session<?>> evicted;
            synchronized(this) {
                evicted = new HashSet<>(idle);
                idle.clear();
                sessions.removeAll(evicted);
            }
            for(Session<?> session : evicted) {
                connect.close(session);
            }
        }

        @Override
        public Host getHost() {
            return bookmark;
        }

        @Override
        public VaultRegistry getVaultRegistry() {
            return registry;
        }

        @Override
        public void shutdown() {
            final Set<Session<?>> all;
            synchronized(this) {
                shutdown = true;
                all = new HashSet<>(sessions);
                sessions.clear();
                idle.clear();
            }
            for(Session<?> session : all) {
                connect.close(session);
            }
        }

        @Override
        public synchronized Session.State getState() {
            for(Session<?> session : sessions) {
                if(session.isConnected()) {
                    return Session.State.open;
                }
            }
            return Session.State.closed;
        }

        /**
         * Asks a connected session of the pool
         */
        @Override
        public <T> T getFeature(final Class<T> type) {
            final Session<?> session;
            try {
                session = this.borrow(BackgroundActionState.running);
            }
            catch(BackgroundException | IllegalStateException e) {
                log.warn("No session to get feature {} from. {}", type, e.getMessage());
                return null;
            }
            try {
                return session.getFeature(type);
            }
            finally {
                this.release(session, null);
            }
        }

        @Override
        public String toString() {
            return String.format("SessionPool{host=%s, usage=%s}", bookmark, usage);
        }
    }
}
