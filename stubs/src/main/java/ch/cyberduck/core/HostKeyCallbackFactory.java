/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Host key verifier from setting {@code factory.hostkeycallback.class} for protocols using SSH, accepting all keys for
 * others
 */
public class HostKeyCallbackFactory extends Factory<HostKeyCallback> {
    private static final Logger log = LogManager.getLogger(HostKeyCallbackFactory.class.getName());

    protected HostKeyCallbackFactory() {
        super("factory.hostkeycallback.class");
    }

    public static HostKeyCallback get(final Controller controller, final Protocol protocol) {
        if(Protocol.Type.sftp != protocol.getType()) {
            return HostKeyCallback.noop;
        }
        try {
            final HostKeyCallbackFactory factory = new HostKeyCallbackFactory();
            try {
                return factory.create((Object) controller);
            }
            catch(FactoryException e) {
                return factory.create();
            }
        }
        catch(FactoryException e) {
            log.warn("No host key verifier available. {}", e.getMessage());
            return HostKeyCallback.noop;
        }
    }
}
