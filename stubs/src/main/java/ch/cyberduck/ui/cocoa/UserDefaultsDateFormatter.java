/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Dates formatted as the user's settings of the host say; the headless host's settings are the
 * default locale.
 */
package ch.cyberduck.ui.cocoa;

import ch.cyberduck.core.date.AbstractUserDateFormatter;

public class UserDefaultsDateFormatter extends AbstractUserDateFormatter {

    /**
     * @param timezone Time zone identifier
     */
    public UserDefaultsDateFormatter(final String timezone) {
        super(timezone);
    }
}
