/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A sheet showing an alert; its window is the alert's window.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSCell;

public abstract class AlertController extends SheetController {

    private volatile NSAlert alert;

    /**
     * @return The alert to show
     */
    public abstract NSAlert loadAlert();

    @Override
    public void loadBundle() {
        if(null == alert) {
            this.loadBundle(this.loadAlert());
        }
    }

    protected void loadBundle(final NSAlert alert) {
        this.alert = alert;
        this.setWindow(alert.window());
        this.awakeFromNib();
    }

    @Override
    protected String getBundleName() {
        return null;
    }

    /**
     * @return True when the "don't ask again" checkbox is ticked
     */
    public boolean isSuppressed() {
        return null != alert && alert.suppressionButton().state() == NSCell.NSOnState;
    }

    @Override
    Object shown() {
        return null == alert ? this : alert;
    }
}
