/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import org.rococoa.ID;

public class NSButton extends NSControl {
    public static final int NSMomentaryLightButton = 0;
    public static final int NSSwitchButton = 3;

    private volatile int state = NSCell.NSOffState;
    private volatile String title;
    private volatile NSImage image;
    private volatile int type = NSMomentaryLightButton;

    protected NSButton() {
    }

    public int state() {
        return state;
    }

    public void setState(final int state) {
        this.state = state;
    }

    public String title() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public NSImage image() {
        return image;
    }

    public void setImage(final NSImage image) {
        this.image = image;
    }

    /**
     * This stub only stores the type, used just for checkbox toggling in performClick; AppKit's
     * setButtonType also sets how the button highlights and shows state.
     */
    public void setButtonType(final int type) {
        this.type = type;
    }

    /**
     * A click on a checkbox toggles its state before the action is sent
     */
    @Override
    public void performClick(final ID sender) {
        if(!this.isEnabled() || this.isHidden()) {
            return;
        }
        if(NSSwitchButton == type) {
            state = NSCell.NSOnState == state ? NSCell.NSOffState : NSCell.NSOnState;
        }
        super.performClick(sender);
    }

    @Override
    public String toString() {
        return String.format("NSButton{title=%s, state=%d, action=%s, enabled=%s}", title, state, this.action(), this.isEnabled());
    }
}
