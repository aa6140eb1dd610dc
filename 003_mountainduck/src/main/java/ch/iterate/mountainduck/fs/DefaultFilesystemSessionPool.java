/*
 * Adapts a cyberduck SessionPool for the filesystem layer, turning its failures into
 * BackgroundException. It runs workers through two executors bound to the same host and alert
 * callback. borrow and release pass sessions through to the wrapped pool. execute runs a worker
 * asynchronously against the wrapped pool, and await runs one on the blocking executor and waits
 * for its result. shutdown stops the wrapped pool and then both executors.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.CertificateIdentityCallbackFactory;
import ch.cyberduck.core.CertificateStoreFactory;
import ch.cyberduck.core.CertificateTrustCallbackFactory;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallbackFactory;
import ch.cyberduck.core.LoginCallbackFactory;
import ch.cyberduck.core.LoginConnectionService;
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
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.cyberduck.core.vault.VaultRegistryFactory;
import ch.cyberduck.core.worker.Worker;
import ch.iterate.mountainduck.threading.BlockingWorkerExecutor;
import ch.iterate.mountainduck.threading.ThreadedWorkerExecutor;

import com.google.common.base.Throwables;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultFilesystemSessionPool implements FilesystemSessionPool {
    private static final Logger log = LogManager.getLogger(DefaultFilesystemSessionPool.class.getName());

    private final BlockingWorkerExecutor blockingWorkerExecutor;

    private final ThreadedWorkerExecutor threadedWorkerExecutor;

    /**
     * Host, vault registry, state, features and eviction are all delegated to this wrapped pool.
     */
    protected final SessionPool proxy;

    public DefaultFilesystemSessionPool(final Controller controller, final Host bookmark, final ConnectCallback connect) {
        // Builds the wrapped pool from the controller's login, host key, certificate trust,
        // certificate identity and password callbacks for this bookmark. Alerts go through a
        // FilesystemAlertCallback that combines notifications with the connect callback.
        this(controller, new FilesystemAlertCallback(new NotificationServiceAlertCallback(), connect), SessionPoolFactory.create(
                new LoginConnectionService(LoginCallbackFactory.get(controller),
                        HostKeyCallbackFactory.get(controller, bookmark.getProtocol()),
                        PasswordStoreFactory.get(), controller),
            controller,
            bookmark,
            new KeychainX509TrustManager(CertificateTrustCallbackFactory.get(controller),
                                         new DefaultTrustManagerHostnameCallback(bookmark), CertificateStoreFactory.get()),
        new KeychainX509KeyManager(CertificateIdentityCallbackFactory.get(controller), bookmark, CertificateStoreFactory.get()),
        VaultRegistryFactory.get(PasswordCallbackFactory.get(controller))
        )
        );
    }

    public DefaultFilesystemSessionPool(final Controller controller, final AlertCallback alert, final SessionPool proxy) {
        this.proxy = proxy;
        // Both executors use the wrapped pool's host and the same alert callback.
        this.blockingWorkerExecutor = new BlockingWorkerExecutor(controller, proxy.getHost(), alert);
        this.threadedWorkerExecutor = new ThreadedWorkerExecutor(controller, proxy.getHost(), alert);
    }

    @Override
    public Session<?> borrow() throws BackgroundException {
        return this.borrow(BackgroundActionState.running);
    }

    @Override
    public void release(final Session<?> session, final BackgroundException failure) {
        log.debug("Release session {} to pool {}", session, proxy);
        try {
            // An IllegalStateException from the wrapped pool is only logged and is not passed on
            // to the caller.
            proxy.release(session, failure);
        }
        catch(IllegalStateException e) {
            log.debug("Failure {} to release session {}", e, session);
        }
    }

    @Override
    public Session<?> borrow(final BackgroundActionState callback) throws BackgroundException {
        try {
            final Session session;
            try {
                // The wrapped pool reports a failed borrow with NoSuchElementException. A
                // BackgroundException cause is rethrown unchanged; anything else is reported as a
                // timeout.
                session = proxy.borrow(callback);
            }
            catch(NoSuchElementException e) {
                if(e.getCause() instanceof BackgroundException) {
                    throw (BackgroundException) e.getCause();
                }
                throw new BackgroundException("Timeout borrowing session from pool", e);
            }
            log.debug("Borrow session {} from pool {}", session, proxy);
            return session;
        }
        catch(BackgroundException e) {
            // Rethrows as is, so the exceptions raised just above are not rewrapped by the generic
            // handler below.
            throw e;
        }
        catch(IllegalStateException e) {
            // Pool already shutdown
            throw new ConnectionCanceledException(e);
        }
        catch(Exception e) {
            // Any other exception is unwrapped when its cause is a BackgroundException, and
            // otherwise wrapped with its message.
            if(e.getCause() instanceof BackgroundException) {
                throw (BackgroundException) e.getCause();
            }
            throw new BackgroundException(e.getMessage(), e);
        }
    }

    @Override
    public <T> Future<T> execute(final Worker<T> worker) throws BackgroundException {
        // Returns a Future at once. The worker is given the wrapped pool, not this adapter.
        return threadedWorkerExecutor.run(worker, proxy);
    }

    @Override
    public <T> T await(final Worker<T> worker) throws BackgroundException {
        // Passes this adapter as the pool, so the worker borrows sessions through the exception
        // translation above.
        return this.await(worker, this);
    }

    @Override
    public <T> T await(Worker<T> worker, FilesystemSessionPool pool) throws BackgroundException {
        return this.await(blockingWorkerExecutor.run(worker, pool));
    }

    private <T> T await(Future<T> task) throws BackgroundException {
        try {
            // Blocks the calling thread until the worker completes.
            return task.get();
        }
        catch(InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            log.error("Failure {} executing worker {}", e, this);
            throw new BackgroundException(e);
        }
        catch(ExecutionException e) {
            log.error("Failure {} executing worker {}", e, this);
            // The worker's own BackgroundException is rethrown unchanged; any other cause is
            // wrapped in a new one.
            final Throwable t = e.getCause();
            Throwables.throwIfInstanceOf(t, BackgroundException.class);
            throw new BackgroundException(t);
        }
    }

    @Override
    public void evict() {
        proxy.evict();
    }

    @Override
    public Host getHost() {
        return proxy.getHost();
    }

    @Override
    public VaultRegistry getVaultRegistry() {
        return proxy.getVaultRegistry();
    }

    @Override
    public void release(Session<?> session) {
        this.release(session, null);
    }

    @Override
    public void shutdown() {
        proxy.shutdown();
        blockingWorkerExecutor.shutdown();
        threadedWorkerExecutor.shutdown();
    }

    @Override
    public Session.State getState() {
        return proxy.getState();
    }

    @Override
    public <T> T getFeature(final Class<T> type) {
        return proxy.getFeature(type);
    }
}
