/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.proxy.ProxyFinder;
import ch.cyberduck.core.threading.CancelCallback;
import ch.cyberduck.core.vault.VaultRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection to the server of a bookmark. Subclasses connect and disconnect the client and provide the features
 * by overriding {@link #_getFeature(Class)}.
 *
 * @param <C> Client type
 */
public abstract class Session<C> implements FeatureFactory {
    private static final Logger log = LogManager.getLogger(Session.class.getName());

    public enum State {
        opening,
        open,
        closing,
        closed
    }

    protected final Host host;

    protected volatile C client;

    private volatile State state = State.closed;

    private VaultRegistry registry = VaultRegistry.DISABLED;

    protected Session(final Host host) {
        this.host = host;
    }

    public Host getHost() {
        return host;
    }

    public State getState() {
        return state;
    }

    public boolean isConnected() {
        return state == State.open;
    }

    /**
     * @param registry Unlocked vaults whose files the features of this session encrypt
     */
    public Session<C> withRegistry(final VaultRegistry registry) {
        this.registry = registry;
        return this;
    }

    public Protocol.Case getCaseSensitivity() {
        return host.getProtocol().getCaseSensitivity();
    }

    /**
     * Connect to the server
     *
     * @return Client
     */
    public C open(final ProxyFinder proxy, final HostKeyCallback key, final LoginCallback prompt, final CancelCallback cancel) throws BackgroundException {
        log.debug("Connection will open to {}", host);
        cancel.verify();
        state = State.opening;
        try {
            client = this.connect(proxy, key, prompt, cancel);
        }
        catch(BackgroundException | RuntimeException e) {
            state = State.closed;
            throw e;
        }
        state = State.open;
        log.debug("Connection did open to {}", host);
        return client;
    }

    /**
     * @return Connected client
     */
    protected abstract C connect(ProxyFinder proxy, HostKeyCallback key, LoginCallback prompt, CancelCallback cancel) throws BackgroundException;

    /**
     * Authenticate after connecting. Nothing to do by default.
     */
    public void login(final LoginCallback prompt, final CancelCallback cancel) throws BackgroundException {
        cancel.verify();
    }

    /**
     * Disconnect from the server
     */
    public void close() throws BackgroundException {
        if(state == State.closed) {
            return;
        }
        log.debug("Connection will close to {}", host);
        state = State.closing;
        try {
            this.logout();
        }
        finally {
            client = null;
            state = State.closed;
        }
    }

    /**
     * Disconnect the client
     */
    protected abstract void logout() throws BackgroundException;

    /**
     * @return Feature implementation of this session or null if not supported. Files in an unlocked vault of the
     * registry go through the vault.
     */
    @Override
    public <T> T getFeature(final Class<T> type) {
        return registry.getFeature(this, type, this._getFeature(type));
    }

    /**
     * @return Feature implementation of the server, never through a vault, or null if not supported
     */
    public <T> T getServerFeature(final Class<T> type) {
        return this._getFeature(type);
    }

    /**
     * @return Feature implementation or the default if not supported
     */
    public <T> T getFeature(final Class<T> type, final T defaultFeature) {
        final T feature = this.getFeature(type);
        return null == feature ? defaultFeature : feature;
    }

    /**
     * Hook for subclasses
     *
     * @return Feature implementation or null
     */
    @SuppressWarnings("unchecked")
    protected <T> T _getFeature(final Class<T> type) {
        if(type == PathContainerService.class) {
            return (T) new PathContainerService();
        }
        return host.getProtocol().getFeature(type);
    }

    @Override
    public String toString() {
        return String.format("Session{host=%s, state=%s}", host, state);
    }
}
