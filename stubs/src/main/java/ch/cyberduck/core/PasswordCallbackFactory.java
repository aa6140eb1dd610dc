/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Password prompt from setting {@code factory.passwordcallback.class}, made with the controller when the class takes
 * one
 */
public class PasswordCallbackFactory extends Factory<PasswordCallback> {
    private static final Logger log = LogManager.getLogger(PasswordCallbackFactory.class.getName());

    protected PasswordCallbackFactory() {
        super("factory.passwordcallback.class");
    }

    public static PasswordCallback get(final Controller controller) {
        try {
            final PasswordCallbackFactory factory = new PasswordCallbackFactory();
            try {
                return factory.create((Object) controller);
            }
            catch(FactoryException e) {
                return factory.create();
            }
        }
        catch(FactoryException e) {
            log.warn("No password prompt available. {}", e.getMessage());
            return new DisabledPasswordCallback();
        }
    }
}
