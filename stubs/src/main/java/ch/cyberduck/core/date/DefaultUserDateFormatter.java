/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.date;

/**
 * Dates formatted for the user with the formats of the JDK
 */
public class DefaultUserDateFormatter extends AbstractUserDateFormatter {

    public DefaultUserDateFormatter() {
        super();
    }

    public DefaultUserDateFormatter(final String timezone) {
        super(timezone);
    }
}
