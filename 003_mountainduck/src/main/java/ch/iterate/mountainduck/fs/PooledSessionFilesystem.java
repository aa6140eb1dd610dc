/*
 * Runs a mounted filesystem on a pool of sessions rather than on one connection. The constructors
 * chain down to the last one, filling in the keychain, the certificate store and the interactive
 * callbacks from their factories and then building the pool from them. Callers take a session with
 * borrow and hand it back through release, along with any failure. Connection state, features and
 * the vault registry are read from the pool. Shutdown closes the pool before the superclass
 * shutdown runs.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.CertificateIdentityCallback;
import ch.cyberduck.core.CertificateIdentityCallbackFactory;
import ch.cyberduck.core.CertificateStore;
import ch.cyberduck.core.CertificateStoreFactory;
import ch.cyberduck.core.CertificateTrustCallback;
import ch.cyberduck.core.CertificateTrustCallbackFactory;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.HostKeyCallbackFactory;
import ch.cyberduck.core.HostPasswordStore;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.LoginConnectionService;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.PasswordCallbackFactory;
import ch.cyberduck.core.PasswordStoreFactory;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.SessionPoolFactory;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.pool.SessionPool;
import ch.cyberduck.core.ssl.DefaultTrustManagerHostnameCallback;
import ch.cyberduck.core.ssl.KeychainX509KeyManager;
import ch.cyberduck.core.ssl.KeychainX509TrustManager;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.cyberduck.core.vault.VaultRegistryFactory;

import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

public class PooledSessionFilesystem<Inode> extends SessionFilesystem<Inode> {
    private static final Logger log = Logger.getLogger(PooledSessionFilesystem.class.getName());

    /**
     * Shared by every session operation below; set once in the last constructor.
     */
    protected final SessionPool pool;

    public PooledSessionFilesystem(final Controller controller, final Host bookmark, final ConnectCallback connect) {
        this(controller, bookmark, connect, PasswordStoreFactory.get(), CertificateStoreFactory.get());
    }

    public PooledSessionFilesystem(final Controller controller, final Host bookmark, final ConnectCallback connect,
                                   final HostPasswordStore keychain, final CertificateStore certificates) {
        this(controller, bookmark, connect, keychain, certificates,
                LoginCallbackFactory.get(controller), PasswordCallbackFactory.get(controller), HostKeyCallbackFactory.get(controller, bookmark.getProtocol()),
                CertificateTrustCallbackFactory.get(controller), CertificateIdentityCallbackFactory.get(controller));
    }

    public PooledSessionFilesystem(final Controller controller, final Host bookmark, final ConnectCallback connect,
                                   final HostPasswordStore keychain, final CertificateStore certificates,
                                   final LoginCallback login, final PasswordCallback password,
                                   final HostKeyCallback key,
                                   final CertificateTrustCallback trust, final CertificateIdentityCallback identity) {
        // The pool gets an empty cache. The keychain passed in serves both the login service and
        // the vault registry. The certificate store backs both the trust manager and the key
        // manager.
        this(controller, bookmark, connect,
                SessionPoolFactory.create(new LoginConnectionService(login, key, keychain, controller),
                        controller, FilesystemCache.empty(), bookmark,
                        new KeychainX509TrustManager(trust, new DefaultTrustManagerHostnameCallback(bookmark), certificates),
                        new KeychainX509KeyManager(identity, bookmark, certificates),
                        VaultRegistryFactory.create(keychain, password)));
    }

    public PooledSessionFilesystem(final Controller controller, final Host bookmark, final ConnectCallback connect, final SessionPool pool) {
        // The file id mapper and the directory generations come from their factories; the last
        // constructor takes them explicitly instead.
        this(controller, bookmark, connect, pool, FileidMapperFactory.get(),
                FilesystemDirectoryGenerationsFactory.get());
    }

    public PooledSessionFilesystem(final Controller controller, final Host bookmark, final ConnectCallback connect,
                                   final SessionPool pool,
                                   final FileidMapper<Inode> fileid,
                                   final FilesystemDirectoryGenerations generations) {
        super(controller, bookmark, connect, fileid, generations);
        this.pool = pool;
    }

    @Override
    public void release(final Session<?> session, final BackgroundException failure) {
        if(log.isInfoEnabled()) {
            log.info(String.format("Release session %s to pool %s", session, pool));
        }
        // An IllegalStateException from the pool is only logged at debug level and not rethrown,
        // so release never fails on it.
        try {
            pool.release(session, failure);
        }
        catch(IllegalStateException e) {
            log.debug(String.format("Failed to release session %s. %s", session, e.getMessage()));
        }
    }

    @Override
    public Session<?> borrow(BackgroundActionState callback) throws BackgroundException {
        try {
            final Session session;
            try {
                session = pool.borrow(callback);
            }
            catch(NoSuchElementException e) {
                // The pool reports its own connect errors as the cause of NoSuchElementException.
                // Rethrowing that cause keeps the real login or connection error. With no such
                // cause, the empty pool is reported as a timeout.
                if(e.getCause() instanceof BackgroundException) {
                    throw (BackgroundException) e.getCause();
                }
                throw new BackgroundException("Timeout borrowing session from pool", e);
            }
            if(log.isInfoEnabled()) {
                log.info(String.format("Borrow session %s from pool %s", session, pool));
            }
            return session;
        }
        catch(BackgroundException e) {
            throw e;
        }
        catch(IllegalStateException e) {
            throw new ConnectionCanceledException(e);
        }
        catch(Exception e) {
            if(e.getCause() instanceof BackgroundException) {
                throw (BackgroundException) e.getCause();
            }
            throw new BackgroundException(e.getMessage(), e);
        }
    }

    @Override
    public void evict() {
        pool.evict();
    }

    @Override
    public VaultRegistry getVault() {
        return pool.getVault();
    }

    @Override
    public void shutdown() {
        // The finally block makes the superclass shutdown run even if closing the pool throws.
        try {
            if(log.isInfoEnabled()) {
                log.info(String.format("Close connection pool %s", pool));
            }
            pool.shutdown();
        }
        finally {
            super.shutdown();
        }
    }

    @Override
    public Session.State getState() {
        return pool.getState();
    }

    @Override
    public <T> T getFeature(final Class<T> type) {
        // Unchecked cast: the pool's result is assumed to match the requested type.
        return (T) pool.getFeature(type);
    }

    @Override
    public State getMountStatus() {
        // Maps pool state to mount status. Opening or closing gives busy. Open gives busy while
        // the cache is still empty and idle once it holds entries. Closed gives idle. Any other
        // state gives closed. For example, a pool that has just opened and has not cached any
        // listing yet reports busy.
        switch(pool.getState()) {
            case closing:
            case opening:
                return State.busy;
            case open:
                if(cache.isEmpty()) {
                    return State.busy;
                }
                return State.idle;
            case closed:
                return State.idle;
            default:
                return State.closed;
        }
    }
}
