/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Login prompt from setting {@code factory.logincallback.class}, made with the controller when the class takes one
 */
public class LoginCallbackFactory extends Factory<LoginCallback> {
    private static final Logger log = LogManager.getLogger(LoginCallbackFactory.class.getName());

    protected LoginCallbackFactory() {
        super("factory.logincallback.class");
    }

    public static LoginCallback get(final Controller controller) {
        try {
            final LoginCallbackFactory factory = new LoginCallbackFactory();
            try {
                return factory.create((Object) controller);
            }
            catch(FactoryException e) {
                return factory.create();
            }
        }
        catch(FactoryException e) {
            log.warn("No login prompt available. {}", e.getMessage());
            return LoginCallback.noop;
        }
    }
}
