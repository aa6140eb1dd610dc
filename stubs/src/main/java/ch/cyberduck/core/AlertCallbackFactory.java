/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.threading.AlertCallback;

/**
 * Implementation from setting factory.alertcallback.class, made with the controller
 */
public class AlertCallbackFactory extends Factory<AlertCallback> {

    protected AlertCallbackFactory() {
        super("factory.alertcallback.class");
    }

    public static AlertCallback get(final Controller controller) {
        return new AlertCallbackFactory().create(controller);
    }
}
