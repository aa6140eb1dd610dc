/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A control keeps its value, target, action and state; performClick is what a person's click does:
 * the target's method named by the action is called with the control.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.binding.foundation.NSNotificationCenter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.rococoa.ID;
import org.rococoa.Selector;
import org.rococoa.cocoa.foundation.NSInteger;

public class NSControl extends NSView {
    private volatile ID target;
    private volatile Selector action;
    private volatile boolean enabled = true;
    private volatile NSInteger tag = new NSInteger(0L);
    private volatile String value = StringUtils.EMPTY;
    private volatile String toolTip;

    protected NSControl() {
    }

    public void setTarget(final ID target) {
        this.target = target;
    }

    public ID target() {
        return target;
    }

    public void setAction(final Selector action) {
        this.action = action;
    }

    public Selector action() {
        return action;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTag(final NSInteger tag) {
        this.tag = tag;
    }

    public NSInteger tag() {
        return tag;
    }

    public String stringValue() {
        return value;
    }

    public void setStringValue(final String value) {
        this.value = null == value ? StringUtils.EMPTY : value;
    }

    public int intValue() {
        // Text with trailing characters, such as "12px", gives 0 here, where AppKit reads the
        // leading 12.
        return (int) NumberUtils.toDouble(value);
    }

    public void setIntValue(final int value) {
        this.value = String.valueOf(value);
    }

    public void setIntegerValue(final long value) {
        this.value = String.valueOf(value);
    }

    public double doubleValue() {
        return NumberUtils.toDouble(value);
    }

    public void setDoubleValue(final double value) {
        this.value = String.valueOf(value);
    }

    public void setToolTip(final String toolTip) {
        this.toolTip = toolTip;
    }

    /**
     * Send the action to the target, or with no target to the application's delegate
     *
     * @return False when no object answered the action
     */
    public boolean sendAction_to(final Selector action, final ID target) {
        return NSApplication.sharedApplication().sendAction_to_from(action, target, this);
    }

    /**
     * A person's click on the control: nothing when it is disabled or hidden, else its action is
     * sent to its target
     */
    public void performClick(final ID sender) {
        if(!this.isEnabled() || this.isHidden()) {
            return;
        }
        this.sendAction_to(action, target);
    }

    /**
     * The text of the control changed by typing: posts NSControlTextDidChangeNotification with this
     * control as object
     */
    public void textDidChange(final NSNotification notification) {
        // Posted with no userInfo; AppKit puts the field editor under NSFieldEditor.
        NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName_object_userInfo("NSControlTextDidChangeNotification", this, null));
    }

    @Override
    public String toString() {
        return String.format("%s{value=%s, action=%s, enabled=%s}", this.getClass().getSimpleName(), value, action, enabled);
    }
}
