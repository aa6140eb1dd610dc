/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSDate;

public class NSDatePicker extends NSControl {
    private volatile NSDate date;

    protected NSDatePicker() {
    }

    public NSDate dateValue() {
        return date;
    }

    public void setDateValue(final NSDate date) {
        this.date = date;
    }
}
