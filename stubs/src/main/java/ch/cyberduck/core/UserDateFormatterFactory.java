/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.date.AbstractUserDateFormatter;

import java.util.TimeZone;

/**
 * Implementation from setting factory.dateformatter.class, made with the time zone identifier
 */
public class UserDateFormatterFactory extends Factory<AbstractUserDateFormatter> {

    protected UserDateFormatterFactory() {
        super("factory.dateformatter.class");
    }

    /**
     * @return Formatter for the default time zone
     */
    public static AbstractUserDateFormatter get() {
        return get(TimeZone.getDefault().getID());
    }

    public static AbstractUserDateFormatter get(final String timezone) {
        return new UserDateFormatterFactory().create(timezone);
    }
}
