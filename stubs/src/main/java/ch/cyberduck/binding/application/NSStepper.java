/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import org.rococoa.ID;

public class NSStepper extends NSControl {
    private volatile double minValue = 0d;
    private volatile double maxValue = 100d;

    protected NSStepper() {
    }

    public void setMinValue(final double value) {
        this.minValue = value;
    }

    public void setMaxValue(final double value) {
        this.maxValue = value;
    }

    /**
     * A click on the up arrow: the value grows by one within the bounds before the action is sent
     */
    @Override
    public void performClick(final ID sender) {
        if(!this.isEnabled() || this.isHidden()) {
            return;
        }
        // Stops at the bound, whereas AppKit wraps around by default.
        this.setDoubleValue(Math.min(maxValue, Math.max(minValue, this.doubleValue() + 1d)));
        super.performClick(sender);
    }
}
