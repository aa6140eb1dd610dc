/*
 * Decorates a session pool and forwards every call to it except the two-argument release. That
 * method keeps irods and ftp sessions released without a failure out of the wrapped pool, so they
 * are neither returned nor closed there.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.threading.BackgroundActionState;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.cyberduck.core.worker.Worker;

import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps sessions of selected protocols open instead of releasing them to the wrapped pool
 */
public final class KeepAliveSessionPool implements FilesystemSessionPool {
    private static final Logger log = LogManager.getLogger(KeepAliveSessionPool.class.getName());

    private final FilesystemSessionPool proxy;

    public KeepAliveSessionPool(final FilesystemSessionPool proxy) {
        this.proxy = proxy;
    }

    @Override
    public void release(final Session<?> session, final BackgroundException failure) {
        // The decision depends only on the protocol type of the session's host and on whether a
        // failure was passed.
        final Protocol.Type protocol = session.getHost().getProtocol().getType();
        switch(protocol) {
            case irods:
            case ftp:
                if(null == failure) {
                    if(log.isDebugEnabled()) {
                        log.debug("Keep alive session {}", session);
                    }
                    // Skipping proxy.release leaves the session open and outside the wrapped pool.
                    break;
                }
                // Release sessions with failure
            default:
                // Reached by every other protocol and, by falling through, by irods or ftp
                // sessions that carry a failure.
                proxy.release(session, failure);
                break;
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
    public Session.State getState() {
        return proxy.getState();
    }

    @Override
    public <T> T getFeature(final Class<T> type) {
        return proxy.getFeature(type);
    }

    @Override
    public void shutdown() {
        proxy.shutdown();
    }

    @Override
    public Session<?> borrow(final BackgroundActionState callback) throws BackgroundException {
        return proxy.borrow(callback);
    }

    @Override
    public Session<?> borrow() throws BackgroundException {
        return proxy.borrow();
    }

    @Override
    public void release(final Session<?> session) {
        // The single-argument release always forwards to the wrapped pool, whatever the protocol.
        proxy.release(session);
    }

    @Override
    public <T> T await(final Worker<T> worker, final FilesystemSessionPool parent) throws BackgroundException {
        return proxy.await(worker, parent);
    }

    @Override
    public <T> Future<T> execute(final Worker<T> worker) throws BackgroundException {
        return proxy.execute(worker);
    }
}
