/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Implementation from setting factory.terminalservice.class
 */
public class TerminalServiceFactory extends Factory<TerminalService> {

    protected TerminalServiceFactory() {
        super("factory.terminalservice.class");
    }

    public static TerminalService get() {
        return new TerminalServiceFactory().create();
    }
}
