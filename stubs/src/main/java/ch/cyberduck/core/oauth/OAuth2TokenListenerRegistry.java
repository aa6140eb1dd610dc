/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.oauth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands authorization codes from OAuth redirects to the flow waiting for the given state
 */
public final class OAuth2TokenListenerRegistry {
    private static final Logger log = LogManager.getLogger(OAuth2TokenListenerRegistry.class.getName());

    private static final OAuth2TokenListenerRegistry instance = new OAuth2TokenListenerRegistry();

    private final Map<String, Consumer<String>> listeners = new ConcurrentHashMap<>();

    public static OAuth2TokenListenerRegistry get() {
        return instance;
    }

    /**
     * @param state    State parameter of the authorization request
     * @param listener Receives the authorization code
     */
    public void register(final String state, final Consumer<String> listener) {
        listeners.put(state, listener);
    }

    /**
     * Deliver the code to the listener for the state, or to every waiting listener for an empty state
     */
    public void notify(final String state, final String code) {
        if(null == state || state.isEmpty()) {
            listeners.values().forEach(l -> l.accept(code));
            listeners.clear();
            return;
        }
        final Consumer<String> listener = listeners.remove(state);
        if(null == listener) {
            log.warn("No listener for OAuth state {}", state);
            return;
        }
        listener.accept(code);
    }

    /**
     * Forget waiting listeners
     */
    public void shutdown() {
        listeners.clear();
    }
}
